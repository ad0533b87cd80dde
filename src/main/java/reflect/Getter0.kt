/*
 * A Property that is also a zero-argument function, adding get.
 */
package reflect

interface Getter0<out V : Any?> : Property<V>, Function0<V> {
    fun get(): V
}
