/*
 * Renders one lazy-list row by casting the item at the index to Subscription and passing its
 * refresh, QR and remove actions to the view model and the shared QR state.
 */
package com.alsarix.client.ui.subscription

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alsarix.client.data.model.Subscription

class SubscriptionItemContent(
    private val items: List<Any?>,
    private val vm: SubscriptionViewModel,
    private val qrSub: MutableState<Subscription?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a Subscription, or the cast throws ClassCastException.
        val sub = items[index] as Subscription
        // Showing the QR only stores this subscription in qrSub, while refresh and remove pass its
        // id to the view model.
        SubscriptionItem(
            sub = sub,
            onRefresh = { vm.update(sub.id) },
            onShowQr = { qrSub.value = sub },
            onRemove = { vm.remove(sub.id) },
        )
    }
}
