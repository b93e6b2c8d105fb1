package com.alsarix.client.ui.subscription

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeWrapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws, as the list lookup does.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
