/*
 * An Invocable whose call result type is the property value V.
 */
package reflect

interface Property<out V : Any?> : Invocable<V>
