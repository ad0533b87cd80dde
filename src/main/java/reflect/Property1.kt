/*
 * Property read from a receiver T, also usable as a one-argument function.
 */
package reflect

interface Property1<in T : Any?, V : Any?> : Property<V>, Function1<T, V> {
    fun get(receiver: T): V

    val accessor: Accessor1<T, V>

    public interface Accessor1<in T : Any?, out V : Any?> : Accessor, Function1<T, V>
}
