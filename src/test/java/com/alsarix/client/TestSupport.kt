/*
 * Supplies the test application and a rule that empties the process-wide DataStore before each
 * test.
 */
package com.alsarix.client

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

fun app(): XrayApplication = ApplicationProvider.getApplicationContext()

/**
 * Clears the app's store before a test (and before an activity rule ordered after it): the one
 * DataStore of the process outlives a single test in Robolectric's sandbox.
 */
class FreshStore : ExternalResource() {
    override fun before() {
        // Blocks until the store is empty, so rules ordered after it start from nothing.
        runBlocking { app().container.preferences.clearAll() }
    }
}
