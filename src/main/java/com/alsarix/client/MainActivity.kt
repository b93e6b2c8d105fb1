/*
 * Hosts the whole UI in one Compose tree. The theme view model's mode and palette wrap everything,
 * and AppRoot picks the screen from two stored flags. The onboarding flag comes from the
 * container's preferences. The login flag comes from a session view model that exists only after
 * onboarding has been seen. Finishing onboarding writes the flag, and the recomposition that
 * follows moves on to login or the main scaffold.
 */
package com.alsarix.client

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alsarix.client.ui.AppViewModelProvider
import com.alsarix.client.ui.SessionViewModel
import com.alsarix.client.ui.ThemeViewModel
import com.alsarix.client.ui.login.LoginScreen
import com.alsarix.client.ui.navigation.MainScaffold
import com.alsarix.client.ui.onboarding.OnboardingScreen
import com.alsarix.client.ui.theme.AlsaRixTheme
import com.alsarix.client.ui.theme.ThemeMode
import kotlinx.coroutines.launch

/** Single activity: onboarding until seen, then login until logged in, then the main scaffold. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Built through the shared factory because ThemeViewModel takes constructor arguments;
            // cycleThemeMode is handed down as the theme toggle.
            val themeVm: ThemeViewModel = viewModel(factory = AppViewModelProvider.Factory)
            val mode by themeVm.themeMode.collectAsStateWithLifecycle()
            val palette by themeVm.palette.collectAsStateWithLifecycle()
            AlsaRixTheme(mode, palette) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppRoot(mode, themeVm::cycleThemeMode)
                }
            }
        }
    }

    @Composable
    private fun AppRoot(mode: ThemeMode, onToggleTheme: () -> Unit) {
        // The cast assumes the application class is XrayApplication; remember keeps the lookup
        // from repeating on every recomposition.
        val prefs = remember { (application as XrayApplication).container.preferences }
        // Remembering the flow keeps collectAsState on one collection instead of restarting it
        // whenever AppRoot recomposes.
        val seenFlow = remember(prefs) { prefs.onboardingSeen }
        // null until the store has answered, so onboarding does not flash for a returning user.
        val seen by seenFlow.collectAsState(initial = null as Boolean?)
        val scope = rememberCoroutineScope()

        when (seen) {
            // Nothing is drawn while the stored flag is still loading.
            null -> Unit
            // The write is launched in the composition's scope, and the screen changes only after
            // the store emits true.
            false -> OnboardingScreen(onDone = { scope.launch { prefs.setOnboardingSeen(true) } })
            true -> {
                // Created only in this branch, so no session view model exists while onboarding or
                // the loading state shows.
                val session: SessionViewModel = viewModel(factory = AppViewModelProvider.Factory)
                val loggedIn by session.isLoggedIn.collectAsStateWithLifecycle()
                if (!loggedIn) LoginScreen() else MainScaffold(mode, onToggleTheme)
            }
        }
    }
}
