/*
 * Turns an index into the key of the item at that index.
 */
package com.alsarix.client.ui.subscription

class ItemKeyWrapper(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside the list throws from the list access.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
