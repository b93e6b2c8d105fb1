/*
 * Runs MainActivity on a reset store without a login and either walks the three onboarding pages
 * or skips them. It then checks that the seen flag is stored and that the login screen follows.
 * Recreating the activity makes it read the stored flag again, so onboarding must not reappear.
 */
package com.alsarix.client.ui.onboarding

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.FreshStore
import com.alsarix.client.MainActivity
import com.alsarix.client.R
import com.alsarix.client.await
import com.alsarix.client.stored
import com.alsarix.client.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun node(id: Int) = rule.onNodeWithText(rule.activity.getString(id))

    private fun awaitText(id: Int) = rule.await(hasText(rule.activity.getString(id)))

    @Test
    fun threePagesInOrderThenStartIsStoredAndTheNextStartGoesToLogin() {
        val pages = listOf(
            R.string.onboard_title1 to R.string.onboard_desc1,
            R.string.onboard_title2 to R.string.onboard_desc2,
            R.string.onboard_title3 to R.string.onboard_desc3,
        )
        awaitText(R.string.onboard_title1)
        pages.forEachIndexed { i, (title, desc) ->
            node(title).assertIsDisplayed()
            node(desc).assertIsDisplayed()
            // The first two pages advance with Next; the third shows Start instead.
            node(if (i < 2) R.string.onboard_next else R.string.onboard_start).performClick()
        }
        waitFor { stored { onboardingSeen } }
        // After recreation, the login title must appear and no onboarding page may be present.
        rule.activityRule.scenario.recreate()
        awaitText(R.string.login_title)
        node(R.string.onboard_title1).assertDoesNotExist()
    }

    @Test
    fun skipIsStoredAndShowsLogin() {
        awaitText(R.string.onboard_skip)
        node(R.string.onboard_skip).performClick()
        waitFor { stored { onboardingSeen } }
        awaitText(R.string.login_title)
    }
}
