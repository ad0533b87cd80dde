/*
 * Anything that reports its type as a Classifier through one property.
 */
package reflect

interface Typed {
    val type: Classifier
}
