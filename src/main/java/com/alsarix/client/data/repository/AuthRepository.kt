/*
 * Signs a user in either from a raw subscription link or through a Marzban panel, turning the
 * result into a list of server profiles. Both paths end with the same writes to AppPreferences:
 * session, one subscription, profiles, usage info and a selected profile. Callers observe the
 * outcome through the isLoggedIn and session flows, which come straight from those preferences.
 */
package com.alsarix.client.data.repository

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.alsarix.client.data.local.AppPreferences
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.data.model.UserSession
import com.alsarix.client.data.remote.PanelApi
import com.alsarix.client.data.remote.SubscriptionFetcher
import com.alsarix.client.data.remote.dto.MarzbanUserResponse
import com.alsarix.client.parser.ConfigParser
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class AuthRepository(
    private val prefs: AppPreferences,
    private val fetcher: SubscriptionFetcher,
) {
    val isLoggedIn: Flow<Boolean> = prefs.isLoggedIn

    val session: Flow<UserSession?> = prefs.session

    /** Login via a raw subscription URL. */
    suspend fun loginWithSubscription(url: String, name: String = ""): Result<Unit> {
        // The random id goes to the fetcher and is reused as the Subscription id, so both refer to
        // the same subscription.
        val id = UUID.randomUUID().toString()
        // mapCatching turns anything thrown in the block, including the empty-profiles error, into
        // a failed Result instead of letting it escape.
        return fetcher.fetch(url, id).mapCatching { result ->
            if (result.profiles.isEmpty()) error("No servers found in this subscription link")
            val sub = Subscription(
                id = id,
                name = name.ifBlank { deriveName(url) },
                url = url,
                lastUpdated = System.currentTimeMillis(),
                serverCount = result.profiles.size,
                userInfo = result.userInfo,
            )
            // The session has no panel URL and takes the given name as the username, even when
            // that name is blank.
            prefs.saveSession(UserSession(panelUrl = "", username = name, subscriptionUrl = url))
            prefs.saveSubscriptions(listOf(sub))
            prefs.saveProfiles(result.profiles)
            prefs.saveUserInfo(result.userInfo)
            // first() cannot throw here because an empty profile list was rejected above.
            prefs.setSelectedProfile(result.profiles.first().id)
        }
    }

    /** Login via a Marzban panel: authenticate, then fetch the user's subscription. */
    suspend fun loginWithMarzban(panelUrl: String, username: String, password: String): Result<Unit> =
        runCatching {
            val api = PanelApi.create(panelUrl)
            val token = api.adminToken(username, password).accessToken
            // require throws inside runCatching, so a blank token becomes a failed Result carrying
            // this message.
            require(token.isNotBlank()) { "Login failed: empty token" }
            val bearer = "Bearer $token"
            val user = api.getUser(bearer, username)

            val subUrl = user.subscriptionUrl?.let { absolutize(it, panelUrl) }
            val profiles: List<ProfileConfig>
            val userInfo: SubscriptionUserInfo

            if (!subUrl.isNullOrBlank()) {
                // getOrThrow rethrows a fetch failure, which runCatching then captures. The
                // panel's own figures are used only when the subscription carries no user info.
                val result = fetcher.fetch(subUrl, username).getOrThrow()
                profiles = result.profiles
                userInfo = result.userInfo ?: marzbanUserInfo(user)
            } else {
                // Fall back to parsing the links returned by the panel API
                profiles = user.links.orEmpty().mapNotNull { ConfigParser.parseLink(it, username) }
                userInfo = marzbanUserInfo(user)
            }
            // This check covers both branches, so the later call to profiles.first() always has an
            // element.
            require(profiles.isNotEmpty()) { "No servers available for this account" }

            // Unlike the link path, the subscription id is the username. The url is empty when the
            // panel gave no subscription link.
            val sub = Subscription(
                id = username,
                name = username,
                url = subUrl.orEmpty(),
                lastUpdated = System.currentTimeMillis(),
                serverCount = profiles.size,
                userInfo = userInfo,
            )
            prefs.saveSession(
                UserSession(
                    panelUrl = panelUrl,
                    username = username,
                    token = token,
                    subscriptionUrl = subUrl,
                )
            )
            prefs.saveSubscriptions(listOf(sub))
            prefs.saveProfiles(profiles)
            prefs.saveUserInfo(userInfo)
            prefs.setSelectedProfile(profiles.first().id)
        }

    /** Clears every stored key but the onboarding flag, so the login screen follows, not onboarding. */
    suspend fun logout(): Preferences = prefs.dataStore.edit { it.clear(); it[AppPreferences.Keys.ONBOARDING_SEEN] = true }

    /**
     * The panel reports a single used-traffic figure, so all of it counts as download and upload
     * is zero. A missing limit or expiry becomes 0.
     */
    private fun marzbanUserInfo(user: MarzbanUserResponse) = SubscriptionUserInfo(
        upload = 0,
        download = user.usedTraffic,
        total = user.dataLimit ?: 0,
        expire = user.expire ?: 0,
    )

    /**
     * The URI constructor throws on malformed input, and host is null for strings without an
     * authority. Both cases fall back to "Subscription".
     */
    private fun deriveName(url: String): String = try {
        URI(url).host ?: "Subscription"
    } catch (_: Throwable) { "Subscription" }

    /**
     * Values starting with "http" in any case are kept as they are. Otherwise they are joined with
     * exactly one slash, so panel "x/" plus "/sub/t" gives "x/sub/t".
     */
    private fun absolutize(sub: String, panelUrl: String): String =
        if (sub.startsWith("http", ignoreCase = true)) sub
        else panelUrl.trimEnd('/') + "/" + sub.trimStart('/')
}
