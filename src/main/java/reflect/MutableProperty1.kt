/*
 * Marker combining Property1 and Property, adding no members of its own.
 */
package reflect

interface MutableProperty1<T, V : Any?> : Property1<T, V>, Property<V>
