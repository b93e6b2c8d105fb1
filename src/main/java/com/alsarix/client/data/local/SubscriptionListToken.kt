/*
 * Gson TypeToken that captures the generic List<Subscription> type for deserialization.
 */
package com.alsarix.client.data.local

import com.google.gson.reflect.TypeToken
import com.alsarix.client.data.model.Subscription

class SubscriptionListToken : TypeToken<List<Subscription>>()
