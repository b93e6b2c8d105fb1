/*
 * Content-type function that always returns null, with one shared instance.
 */
package com.alsarix.client.ui.subscription

class NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        /**
         * Exposes INSTANCE to Java as a static field.
         */
        @JvmField
        val INSTANCE = NullContentType()
    }
}
