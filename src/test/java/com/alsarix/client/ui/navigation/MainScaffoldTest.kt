/*
 * Drives MainActivity's scaffold (drawer, bottom tabs and app bar menus) after a store reset and a
 * login. Each destination is checked by its visible text, by the URL loaded into a WebView, or by
 * the VIEW intent it starts. Native graphics mode lets colour() draw the decor view into a bitmap
 * and read real pixels. The drawer and theme tests use those pixels to compare selected and
 * unselected states and palette colours. Values written by the UI are read back through stored and
 * waitFor, and back presses go through the activity's OnBackPressedDispatcher.
 */
package com.alsarix.client.ui.navigation

import android.app.LocaleManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.FreshStore
import com.alsarix.client.LoggedIn
import com.alsarix.client.MainActivity
import com.alsarix.client.R
import com.alsarix.client.app
import com.alsarix.client.awaitScaffold
import com.alsarix.client.core.AppConfig
import com.alsarix.client.drawerItem
import com.alsarix.client.fromDrawer
import com.alsarix.client.openDrawer
import com.alsarix.client.stored
import com.alsarix.client.waitFor
import com.alsarix.client.ui.theme.AppPalette
import com.alsarix.client.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScaffoldTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val loggedIn = LoggedIn()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun scaffoldShown() = rule.awaitScaffold()

    /**
     * Matching on selectability picks the bottom tab rather than any other node with the same
     * label.
     */
    private fun tab(id: Int) = rule.onNode(hasText(app().getString(id)) and isSelectable())

    /** Colour at a point of a node given as fractions of its size: by default a card's container. */
    private fun SemanticsNodeInteraction.colour(x: Float = 0.98f, y: Float = 0.5f): Color {
        // Bounds are in window coordinates, which line up with the pixels of the decor view's
        // bitmap.
        val b = fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread; the bitmap is read afterwards on the test thread.
        rule.runOnUiThread { view.draw(Canvas(shot)) }
        // For a node at left 10 with width 100, the default x of 0.98 samples column 108, near the
        // right edge and clear of the card's text.
        return Color(shot.getPixel((b.left + b.width * x).toInt(), (b.top + b.height * y).toInt()))
    }

    /**
     * Walks the whole view tree and collects the last URL each WebView was asked to load, or null
     * for one that loaded nothing.
     */
    private fun loadedUrls(): List<String?> = buildList {
        fun walk(v: View) {
            if (v is WebView) add(shadowOf(v).lastLoadedUrl)
            if (v is ViewGroup) v.children.forEach(::walk)
        }
        walk(rule.activity.window.decorView)
    }

    /**
     * Goes through the dispatcher so any registered back callbacks run, as they would on a real
     * back press.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun drawerCardsReachTheirScreensCloseTheDrawerAndShowAsSelected() {
        // Each factory returns a check to run after its card is clicked: either some WebView
        // loaded the URL, or the text is on screen.
        val web = { url: String -> { assertTrue(url in loadedUrls()) } }
        val text = { s: String -> { rule.onNodeWithText(s).assertIsDisplayed(); Unit } }
        val cards = listOf(
            R.string.drawer_announce to web(AppConfig.ANNOUNCEMENTS_URL),
            R.string.drawer_stats to text("Daily usage"),
            R.string.drawer_themes to text("Palette"),
            R.string.drawer_speedtest to web(AppConfig.SPEEDTEST_URL),
            R.string.drawer_split to text("همه از VPN"),
            R.string.drawer_dns to web(AppConfig.DNS_TOOL_URL),
            R.string.drawer_github to web(AppConfig.GITHUB_CONFIG_URL),
            R.string.drawer_emergency to web(AppConfig.EMERGENCY_CONFIGS_URL),
            R.string.drawer_support to web(AppConfig.SUPPORT_URL),
        )
        // For each card: sample its colour, open it, confirm the drawer closed and the screen is
        // shown, then reopen the drawer and require the selected colour to differ.
        for ((card, shown) in cards) {
            rule.openDrawer()
            val unselected = rule.drawerItem(card).performScrollTo().colour()
            rule.drawerItem(card).performClick()
            rule.waitForIdle()
            rule.drawerItem(card).assertIsNotDisplayed()
            shown()
            rule.openDrawer()
            val selected = rule.drawerItem(card).performScrollTo().colour()
            assertNotEquals(unselected, selected)
            // The light theme's onPrimaryContainer text stays readable on the selected card.
            assertTrue(ColorUtils.calculateContrast(0xFF2A1A6B.toInt(), selected.toArgb()) >= 4.5)
            // Clicking the open card's item again closes the drawer before the next iteration
            // opens it.
            rule.drawerItem(card).performClick()
        }
    }

    @Test
    fun bottomTabsSwitchWithoutPilingUpTheBackStack() {
        // Starts on a drawer screen, so pressing the home tab must bring back the connect screen.
        rule.fromDrawer(R.string.drawer_stats)
        tab(R.string.tab_home).performClick()
        rule.onNodeWithText(app().getString(R.string.connect)).assertIsDisplayed()
        tab(R.string.tab_home).assertIsSelected()
        // Tabs are revisited in a mixed order. Afterwards one back press returns to home and a
        // second finishes the activity, so only home remains beneath the current tab.
        for (id in listOf(R.string.tab_configs, R.string.tab_subs, R.string.tab_free, R.string.tab_configs, R.string.tab_home, R.string.tab_subs)) {
            tab(id).performClick()
            tab(id).assertIsSelected()
        }
        back()
        tab(R.string.tab_home).assertIsSelected()
        back()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun externalLinksStartViewIntents() {
        // nextStartedActivity removes the intent it returns, so each call checks the next launch
        // in order.
        fun opened(url: String) = shadowOf(app()).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(url, it.dataString)
        }
        tab(R.string.tab_site).performClick()
        opened(AppConfig.SITE_LOGIN_URL)
        for ((id, url) in listOf(
            R.string.drawer_app_update to AppConfig.APP_UPDATE_URL,
            R.string.telegram_channel to AppConfig.TELEGRAM_CHANNEL_URL,
            R.string.telegram_bot to AppConfig.TELEGRAM_BOT_URL,
        )) {
            rule.fromDrawer(id)
            opened(url)
        }
    }

    @Test
    fun freeTabAndEmergencyPageLoadTheirSitesAndEmergencyImportsClipboardLinks() {
        tab(R.string.tab_free).performClick()
        rule.waitForIdle()
        assertTrue(AppConfig.FREE_CONFIGS_URL in loadedUrls())
        // Five lines: two share links named A and B, a web URL, plain text, and a link with
        // nothing after its scheme. Only A and B are stored, and the message counts one failure.
        app().getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("c",
            "vless://id@127.0.0.1:1#A\nhttps://site.example/page\nnot a link\ntrojan://pw@127.0.0.1:2#B\nvless://"))
        rule.fromDrawer(R.string.drawer_emergency)
        rule.drawerItem(R.string.paste_clipboard).performClick()
        waitFor { stored { profiles }.size == 2 }
        assertEquals(listOf("A", "B"), stored { profiles }.map { it.remark })
        rule.onNodeWithText("Imported 2 config(s), 1 failed").assertIsDisplayed()
    }

    @Test
    fun themesScreenStoresModeAndPaletteAndTheAppBarCyclesTheMode() {
        rule.fromDrawer(R.string.drawer_themes)
        for ((mode, p) in listOf(ThemeMode.DARK to AppPalette.OCEAN, ThemeMode.LIGHT to AppPalette.GOLD)) {
            // The mode button's label is the enum name in title case, so DARK becomes "Dark".
            rule.onNodeWithText(mode.name.lowercase().replaceFirstChar { it.uppercase() }).performScrollTo().performClick()
            rule.onNodeWithText(p.title).performScrollTo().performClick()
            waitFor { stored { themeMode } == mode && stored { palette } == p }
            rule.waitForIdle()
            val primary = if (mode == ThemeMode.DARK) p.darkPrimary else p.lightPrimary
            // The node described as "Selected" marks the chosen palette. Its colour at mid-width,
            // a fifth of the way down, must equal that palette's primary for the current mode.
            assertEquals(primary, rule.onNodeWithContentDescription("Selected", useUnmergedTree = true).colour(0.5f, 0.2f))
        }
        rule.onNodeWithText("System").performScrollTo().performClick()
        waitFor { stored { themeMode } == ThemeMode.SYSTEM }
        // Content descriptions of the app bar mode icon in each mode, used to find the icon before
        // each click.
        val icons = mapOf(ThemeMode.SYSTEM to "حالت خودکار", ThemeMode.LIGHT to "حالت روز", ThemeMode.DARK to "حالت شب")
        // Each click advances the mode one step: system to light, light to dark, and dark back to
        // system.
        for ((from, to) in listOf(ThemeMode.SYSTEM to ThemeMode.LIGHT, ThemeMode.LIGHT to ThemeMode.DARK, ThemeMode.DARK to ThemeMode.SYSTEM)) {
            rule.onNodeWithContentDescription(icons.getValue(from)).performClick()
            waitFor { stored { themeMode } == to }
        }
    }

    @Test
    fun languageMenuSetsTheAppLocaleAndCloses() {
        val locales = app().getSystemService(LocaleManager::class.java)
        // Each entry maps to the locale tag it should set. "Follow system" clears the app locale,
        // which leaves an empty tag list.
        for ((entry, tag) in listOf("Deutsch" to "de", "Türkçe" to "tr", "فارسی" to "fa", "English" to "en", "Follow system" to "")) {
            // The menu opener is the non-selectable node showing the globe.
            rule.onNode(hasText("🌐") and !isSelectable()).performClick()
            rule.onNodeWithText(entry).performClick()
            rule.waitForIdle()
            // The entry disappearing confirms that the menu closed after the choice.
            rule.onNodeWithText(entry).assertDoesNotExist()
            assertEquals(tag, locales.applicationLocales.toLanguageTags())
        }
    }
}
