package reflect

/**
 * A type parameter given by name, upper bounds and declared variance.
 */
interface TypeParameter : Classifier {
    /**
     * The name of the type parameter.
     */
    val name: String

    /**
     * Upper bounds of the type parameter.
     */
    val upperBounds: List<Typed>

    /**
     * Variance of the type parameter.
     */
    val variance: Variance
}
