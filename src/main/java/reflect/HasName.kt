package reflect

/**
 * ParameterKind separates instance, extension receiver and ordinary value parameters.
 */
interface HasName {

    /**
     * A human-friendly name of the declaration.
     */
    val name: String

    /**
     * The kind of a parameter.
     */
    public enum class ParameterKind {
        INSTANCE,
        EXTENSION_RECEIVER,
        VALUE
    }
}
