/*
 * Checks that AppPreferences starts on its defaults, reads back what its setters store, clamps the
 * auto-ping interval to the AppConfig limits and removes user info when null is saved. The test
 * works on the app container's preferences under the FreshStore rule. It also compares two exposed
 * flows with flows built directly on the raw DataStore.
 */
package com.alsarix.client

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.local.AppPreferences
import com.alsarix.client.data.local.AutoUpdateSubsFlow
import com.alsarix.client.data.local.SmartConnectFlow
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.ui.theme.AppPalette
import com.alsarix.client.ui.theme.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppPreferencesTest {
    @get:Rule(order = 0) val store = FreshStore()

    @Test
    fun storedValuesReadBack() = runBlocking {
        val p = app().container.preferences
        // A local suspend helper, so the same three values are read again after each round of
        // writes.
        suspend fun read() = listOf(p.themeMode.first(), p.palette.first(), p.autoPingMinutes.first())
        assertEquals(listOf(ThemeMode.SYSTEM, AppPalette.VIOLET, AppConfig.AUTO_PING_DEFAULT_MINUTES), read())
        // The exposed flows must give the same first values as AutoUpdateSubsFlow and
        // SmartConnectFlow built on p.dataStore.data.
        assertEquals(listOf(p.autoUpdateSubs.first(), p.smartConnect.first()),
            listOf(AutoUpdateSubsFlow(p.dataStore.data).first(), SmartConnectFlow(p.dataStore.data).first()))
        p.setThemeMode(ThemeMode.DARK); p.setPalette(AppPalette.GOLD); p.setAutoPing(true, 7)
        assertEquals(listOf(ThemeMode.DARK, AppPalette.GOLD, 7), read())
        // 0 and 30 lie outside the allowed range, so the stored minutes become the minimum and the
        // maximum.
        p.setAutoPing(true, 0)
        assertEquals(AppConfig.AUTO_PING_MIN_MINUTES, p.autoPingMinutes.first())
        p.setAutoPing(true, 30)
        assertEquals(AppConfig.AUTO_PING_MAX_MINUTES, p.autoPingMinutes.first())

        val info = SubscriptionUserInfo(1, 2, 3, 4)
        p.saveUserInfo(info)
        assertEquals(info, p.userInfo.first())
        p.saveUserInfo(null)
        // Saving null deletes the USER_INFO key instead of storing an empty value, and userInfo
        // then falls back to SubscriptionUserInfo().
        assertNull(p.dataStore.data.first()[AppPreferences.Keys.USER_INFO])
        assertEquals(SubscriptionUserInfo(), p.userInfo.first())
    }
}
