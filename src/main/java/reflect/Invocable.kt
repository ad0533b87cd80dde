package reflect

/**
 * A named callable; call takes any number of untyped arguments.
 */
interface Invocable<out R : Any?> {
    /**
     * A human-friendly name of the referenced invocable.
     */
    val name: String

    /**
     * Calls this invocable with the given arguments.
     */
    fun call(vararg args: Any?): R
}
