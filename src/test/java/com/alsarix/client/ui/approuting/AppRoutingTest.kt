/*
 * Checks per-app tunnel routing end to end. A shadowed VpnService.Builder records every allowed or
 * disallowed package into a shared list, and three packages are installed before each test. The
 * tests drive the split-tunnel screen, read the stored allowedApps, then start and stop
 * AlsaRixService to see which packages reached the builder. The rules run in order, so the store
 * is reset and a login is in place before MainActivity launches. A second test builds
 * AppRoutingViewModel directly to check which packages it offers.
 */
package com.alsarix.client.ui.approuting

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.VpnService
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.FreshStore
import com.alsarix.client.LoggedIn
import com.alsarix.client.MainActivity
import com.alsarix.client.R
import com.alsarix.client.app
import com.alsarix.client.core.AppConfig
import com.alsarix.client.device.ShadowVpnServiceBuilder
import com.alsarix.client.fromDrawer
import com.alsarix.client.service.AlsaRixService
import com.alsarix.client.stored
import com.alsarix.client.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog

/** The device stand-in, noting which apps the tunnel is limited to or leaves out. */
@Implements(VpnService.Builder::class)
class RecordingBuilder : ShadowVpnServiceBuilder() {
    /**
     * The builder being shadowed. Both recorders return it, so calls chained on the builder keep
     * working.
     */
    @field:RealObject lateinit var real: VpnService.Builder

    /**
     * Recorded as "+name", so an allowed entry reads "+net.app".
     */
    @Implementation fun addAllowedApplication(name: String) = real.also { apps += "+$name" }

    /**
     * Recorded as "-name"; tunnel() returns these entries in call order.
     */
    @Implementation fun addDisallowedApplication(name: String) = real.also { apps += "-$name" }

    /**
     * Shared across all builder instances and all tests, which is why tunnel() clears it before
     * each run.
     */
    companion object { val apps = mutableListOf<String>() }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RecordingBuilder::class])
class AppRoutingTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val loggedIn = LoggedIn()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun installApps() {
        // Only net.app requests INTERNET. quiet.app has an empty permission array and bare.app a
        // null one, so both must be filtered out, as onlyOtherAppsRequestingInternetAreOffered
        // asserts.
        for ((name, perms) in listOf("net.app" to arrayOf(Manifest.permission.INTERNET), "quiet.app" to arrayOf(), "bare.app" to null)) {
            shadowOf(app().packageManager).installPackage(PackageInfo().apply {
                packageName = name
                requestedPermissions = perms
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = "Label $name" }
            })
        }
    }

    /** Brings the tunnel up with a small config and down again; the apps the builder was given. */
    private fun tunnel(): List<String> {
        // Both are cleared first so that the log wait and the returned list see only this run.
        RecordingBuilder.apps.clear()
        ShadowLog.clear()
        // The start intent carries a minimal JSON config. The stop intent is copied from it, so
        // only the action differs.
        val start = Intent(app(), AlsaRixService::class.java).setAction(AppConfig.ACTION_START)
            .putExtra(AppConfig.EXTRA_CONFIG, """{"inbounds":[{"protocol":"socks","listen":"127.0.0.1","port":0}]}""")
        val service = Robolectric.buildService(AlsaRixService::class.java, start).create().startCommand(0, 1)
        // Waits for the service's "tunnel up" log line; the returned list relies on the builder
        // having received its app list by then.
        waitFor { ShadowLog.getLogsForTag("AlsaRixService").any { it.msg.startsWith("tunnel up") } }
        // Stopping the tunnel appends a session record. A count taken now lets the next wait
        // detect that the stop has finished before the service is destroyed.
        val recorded = stored { sessions }.size
        service.withIntent(Intent(start).setAction(AppConfig.ACTION_STOP)).startCommand(0, 2)
        waitFor { stored { sessions }.size > recorded }
        service.destroy()
        // Returns a copy, so a later clear() cannot change what the caller compares.
        return RecordingBuilder.apps.toList()
    }

    @Test
    fun appsWithInternetAreListedTheSwitchAndClearStoreAndTheTunnelFollows() {
        rule.fromDrawer(R.string.drawer_split)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Label net.app").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Label net.app").assertIsDisplayed()
        // The only toggleable node is net.app's switch, since net.app is the only app listed.
        rule.onNode(isToggleable()).performClick()
        waitFor { stored { allowedApps } == setOf("net.app") }
        rule.onNode(isToggleable()).assertIsOn()
        // With one app selected, the builder receives only that app, as allowed.
        assertEquals(listOf("+net.app"), tunnel())
        // This text button empties allowedApps and turns the switch off.
        rule.onNodeWithText("همه از VPN").performClick()
        waitFor { stored { allowedApps }.isEmpty() }
        rule.onNode(isToggleable()).assertIsOff()
        // With nothing selected, the tunnel instead excludes only the app's own package.
        assertEquals(listOf("-" + app().packageName), tunnel())
    }

    @Test
    fun onlyOtherAppsRequestingInternetAreOffered() {
        // Built directly against the container preferences, without the UI.
        val model = AppRoutingViewModel(app(), app().container.preferences)
        waitFor { !model.loading.value }
        // Only net.app is offered, with its label; the packages lacking INTERNET are left out.
        assertEquals(listOf(AppInfo("net.app", "Label net.app")), model.apps.value)
    }
}
