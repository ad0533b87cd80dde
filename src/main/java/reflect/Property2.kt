/*
 * Property read from two receivers D and E, also a two-argument function with an Accessor2.
 */
package reflect

interface Property2<in D : Any?, in E : Any?, out V : Any?> : Property<V>, Function2<D, E, V> {
    val accessor: Accessor2<D, E, V>

    fun get(receiver1: D, receiver2: E): V

    public interface Accessor2<in D : Any?, in E : Any?, out V : Any?> : Accessor, Function2<D, E, V>
}
