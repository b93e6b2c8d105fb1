/*
 * Hosts remote pages inside the app with an Android WebView wrapped in Compose, one thin screen
 * per fixed AppConfig address. WebPage builds the view once and leaves navigation to
 * InAppWebClient. That client keeps web links in the view and passes every other link to the
 * system as a VIEW intent. EmergencyClipboardScreen puts a toolbar above the same kind of page. It
 * reads the clipboard, filters config links and imports them one by one through the profile
 * repository, showing progress and a result line.
 */
package com.alsarix.client.ui.web

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.alsarix.client.R
import com.alsarix.client.XrayApplication
import com.alsarix.client.core.AppConfig
import com.alsarix.client.ui.components.clipboardText
import kotlinx.coroutines.launch

/**
 * In-app web page. http(s) links stay inside the WebView; other schemes (tg:, intent:, config
 * links) are handed to the system, since the WebView cannot load them.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebPage(url: String, modifier: Modifier = Modifier) {
    // The factory runs once when the view enters composition, and no update block is given, so a
    // different url passed later does not reload the page.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Set before loadUrl, so the first navigation and every later link tap already
                // pass through the client.
                webViewClient = InAppWebClient()
                loadUrl(url)
            }
        }
    )
}

private class InAppWebClient : WebViewClient() {
    /**
     * Returning false lets the WebView load the request itself; returning true tells it the
     * navigation was handled elsewhere.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // The scheme is compared in lower case, so HTTPS links also stay in the view. A link with
        // no scheme falls through to the system path.
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") return false
        // If no activity can handle the link, the exception is swallowed and the link is still
        // consumed, so the page stays where it is.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK allows starting an activity from a context that may not be an
            // activity.
            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return true
    }
}

/**
 * Each of these screens is a full-size WebPage on one fixed AppConfig address, with no state of
 * its own.
 */
@Composable
fun FreeConfigsScreen() = WebPage(AppConfig.FREE_CONFIGS_URL, Modifier.fillMaxSize())

@Composable
fun SpeedTestScreen() = WebPage(AppConfig.SPEEDTEST_URL, Modifier.fillMaxSize())

@Composable
fun DnsSettingsScreen() = WebPage(AppConfig.DNS_TOOL_URL, Modifier.fillMaxSize())

@Composable
fun AnnouncementsScreen() = WebPage(AppConfig.ANNOUNCEMENTS_URL, Modifier.fillMaxSize())

@Composable
fun GithubSettingsScreen() = WebPage(AppConfig.GITHUB_CONFIG_URL, Modifier.fillMaxSize())

@Composable
fun SupportScreen() = WebPage(AppConfig.SUPPORT_URL, Modifier.fillMaxSize())

/**
 * Emergency configs page with an import button: every clipboard line holding a config link
 * (has "://", not http(s)) is added as a manual config, one after another.
 */
@Composable
fun EmergencyClipboardScreen() {
    val context = LocalContext.current
    // Keyed on context, so the repository is looked up again only if the composition's context
    // changes. The cast requires the application class to be XrayApplication.
    val repo = remember(context) {
        (context.applicationContext as XrayApplication).container.profileRepository
    }
    // Bound to this composition, so leaving the screen cancels an import still in progress.
    val scope = rememberCoroutineScope()
    // busy disables the button and shows the spinner while an import runs, so a second import
    // cannot start on top of the first.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                enabled = !busy,
                onClick = {
                    val links = clipboardText(context).lines()
                        .map { it.trim() }
                        .filter { it.contains("://") && !it.startsWith("http", ignoreCase = true) }
                    if (links.isEmpty()) {
                        // Set without starting a coroutine, so an empty match never touches busy.
                        status = "No config link found in the clipboard"
                    } else {
                        busy = true
                        scope.launch {
                            // Links are added in clipboard order, each awaited before the next,
                            // and count keeps the number whose Result reported success.
                            val ok = links.count { repo.addManualLink(it).isSuccess }
                            val failed = links.size - ok
                            // For example, 5 links with 2 failures read "Imported 3 config(s), 2
                            // failed". The failure part is left out when every link succeeded.
                            status = "Imported $ok config(s)" + if (failed > 0) ", $failed failed" else ""
                            busy = false
                        }
                    }
                }
            ) {
                Icon(Icons.Filled.ContentPaste, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.paste_clipboard))
            }
            if (busy) {
                Spacer(Modifier.width(12.dp))
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
        status?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
            )
        }
        // weight(1f) gives the page all the height left under the toolbar and the status line.
        WebPage(
            AppConfig.EMERGENCY_CONFIGS_URL,
            Modifier
                .fillMaxWidth()
                .weight(1f)
        )
    }
}
