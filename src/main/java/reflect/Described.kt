/*
 * Combines Container and Classifier with label and description text members.
 */
package reflect

interface Described<T> : Container, Classifier {
    val label: String

    val description: String
}
