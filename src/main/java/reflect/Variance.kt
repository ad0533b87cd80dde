package reflect

/**
 * Variance declared on a TypeParameter.
 */
enum class Variance {
    /** The type parameter is invariant. */
    INVARIANT,

    /** The type parameter is contravariant. */
    IN,

    /** The type parameter is covariant. */
    OUT
}
