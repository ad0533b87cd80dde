/*
 * Declares a read-only flag that reports whether something is enabled.
 */
package monitoring

interface Toggleable {
    val isEnabled: Boolean
}
