/*
 * With an empty store, MainActivity must open on the first onboarding page and show its title and
 * description.
 */
package com.alsarix.client

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0) val store = FreshStore()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsTheFirstOnboardingPage() {
        // The store is read asynchronously, so the title is awaited before asserting.
        rule.await(hasText(rule.activity.getString(R.string.onboard_title1)))
        rule.onNodeWithText(rule.activity.getString(R.string.onboard_title1)).assertIsDisplayed()
        rule.onNodeWithText(rule.activity.getString(R.string.onboard_desc1)).assertIsDisplayed()
    }
}
