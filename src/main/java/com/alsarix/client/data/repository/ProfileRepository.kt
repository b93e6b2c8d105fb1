/*
 * Keeps subscriptions, config profiles and the selected profile id in AppPreferences, and exposes
 * them as flows. Each change reads the current list once with first(), edits a copy and saves the
 * whole list back. SubscriptionFetcher turns a subscription URL into profiles plus user info, and
 * the repository merges those profiles into the stored list and records the subscription. Removing
 * a subscription or profile deletes the matching profiles and picks a new selection when the
 * chosen one disappears. The other members pass settings and session history straight through to
 * prefs.
 */
package com.alsarix.client.data.repository

import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.local.AppPreferences
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.SessionRecord
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.data.remote.SubscriptionFetcher
import com.alsarix.client.parser.ConfigParser
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * Single source of truth for subscriptions + config profiles.
 * Handles add/update/delete of subscriptions, manual links, and selection.
 */
class ProfileRepository(
    private val prefs: AppPreferences,
    private val fetcher: SubscriptionFetcher,
) {
    val subscriptions: Flow<List<Subscription>> = prefs.subscriptions
    val profiles: Flow<List<ProfileConfig>> = prefs.profiles
    val selectedProfileId: Flow<String?> = prefs.selectedProfileId

    /** Subscription user info for the currently SELECTED config's subscription. */
    val userInfo: Flow<SubscriptionUserInfo?> = combine(
        prefs.subscriptions, prefs.profiles, prefs.selectedProfileId
    ) { subs, profs, selId ->
        if (subs.isEmpty()) return@combine null
        // Falls back to the first profile when selId is null or points at a profile that no longer
        // exists, the same rule as selectedProfile().
        val selected = profs.find { it.id == selId } ?: profs.firstOrNull()
        // Prefer the selected config's own subscription; fall back to the first subscription that has data.
        (subs.find { it.id == selected?.subscriptionId && it.userInfo != null }
            ?: subs.firstOrNull { it.userInfo != null })?.userInfo
    }

    /** The currently selected profile, or the first available one. */
    suspend fun selectedProfile(): ProfileConfig? {
        val selId = prefs.selectedProfileId.first()
        val all = prefs.profiles.first()
        return all.find { it.id == selId } ?: all.firstOrNull()
    }

    suspend fun selectProfile(id: String) = prefs.setSelectedProfile(id)

    /** Add a subscription URL, fetch + parse configs. Returns the number of configs added. */
    suspend fun addSubscription(url: String, name: String = ""): Result<Int> {
        // The id exists before the fetch and is handed to it, and removeSubscription later drops
        // every profile whose subscriptionId equals this id.
        val subId = UUID.randomUUID().toString()
        val result = fetcher.fetch(url, subId)
        // A failed fetch is returned unchanged and nothing is saved; exceptionOrNull is non-null
        // whenever isFailure is true.
        if (result.isFailure) return Result.failure(result.exceptionOrNull()!!)
        val fetched = result.getOrThrow()

        return runCatching {
            // Failing here inside runCatching means a link with no servers stores no subscription
            // record at all.
            if (fetched.profiles.isEmpty()) {
                error("No servers found in this subscription link")
            }
            val subs = prefs.subscriptions.first().toMutableList()
            val subName = name.ifBlank { deriveName(url) }
            // Appended without a duplicate check, so adding the same URL twice gives two
            // subscriptions with different ids and two copies of their profiles.
            subs += Subscription(
                id = subId,
                name = subName,
                url = url,
                lastUpdated = System.currentTimeMillis(),
                serverCount = fetched.profiles.size,
                userInfo = fetched.userInfo,
            )
            prefs.saveSubscriptions(subs)

            val allProfiles = prefs.profiles.first().toMutableList()
            allProfiles += fetched.profiles
            prefs.saveProfiles(allProfiles)

            // Select the first profile if nothing selected yet
            if (prefs.selectedProfileId.first() == null) {
                // Runs only when the stored id is null, not when it points at a deleted profile;
                // first() cannot throw because an empty list already failed above.
                prefs.setSelectedProfile(fetched.profiles.first().id)
            }
            fetched.profiles.size
        }
    }

    /** Re-fetch an existing subscription, replacing its configs. */
    suspend fun updateSubscription(id: String): Result<Int> {
        val subs = prefs.subscriptions.first()
        // An unknown id fails before any network call.
        val sub = subs.find { it.id == id } ?: return Result.failure(IllegalArgumentException("Subscription not found"))

        val result = fetcher.fetch(sub.url, id)
        if (result.isFailure) return Result.failure(result.exceptionOrNull()!!)
        val fetched = result.getOrThrow()

        return runCatching {
            // Remove old profiles from this subscription
            val all = prefs.profiles.first()
            // Old profiles of this subscription are dropped and the new ones go at the end, after
            // other subscriptions and manual links. The selected id stays valid only if the fetch
            // returns a profile with that same id.
            val kept = all.filter { it.subscriptionId != id } + fetched.profiles
            prefs.saveProfiles(kept)

            val updatedSubs = subs.map {
                if (it.id == id) it.copy(
                    lastUpdated = System.currentTimeMillis(),
                    serverCount = fetched.profiles.size,
                    userInfo = fetched.userInfo,
                ) else it
            }
            prefs.saveSubscriptions(updatedSubs)
            // Persist the latest user info.
            prefs.saveUserInfo(fetched.userInfo)
            fetched.profiles.size
        }
    }

    suspend fun updateAllSubscriptions(): Result<Unit> = runCatching {
        // Each updateSubscription Result is discarded, so one failing subscription does not stop
        // the others, and the returned Result is success unless reading prefs throws.
        prefs.subscriptions.first().forEach { updateSubscription(it.id) }
    }

    suspend fun removeSubscription(id: String) {
        val subs = prefs.subscriptions.first()
        prefs.saveSubscriptions(subs.filter { it.id != id })
        val all = prefs.profiles.first()
        val kept = all.filter { it.subscriptionId != id }
        prefs.saveProfiles(kept)
        // Reselects whenever the stored id matches no kept profile, including when it was null;
        // with no profiles left, the selection becomes null.
        if (kept.none { it.id == prefs.selectedProfileId.first() }) {
            prefs.setSelectedProfile(kept.firstOrNull()?.id)
        }
    }

    /** Add a manually-pasted config link. */
    suspend fun addManualLink(link: String): Result<Unit> = runCatching {
        // parseLink returning null becomes a failure, and nothing is saved.
        val cfg = ConfigParser.parseLink(link) ?: error("Unrecognised or invalid config link")
        val all = prefs.profiles.first().toMutableList()
        all += cfg
        prefs.saveProfiles(all)
        if (prefs.selectedProfileId.first() == null) {
            prefs.setSelectedProfile(cfg.id)
        }
    }

    suspend fun removeProfile(id: String) {
        val all = prefs.profiles.first().filter { it.id != id }
        prefs.saveProfiles(all)
        if (prefs.selectedProfileId.first() == id) {
            // Reads the list back from prefs after saving, so the new selection is the first
            // remaining profile, or null when none remain.
            prefs.setSelectedProfile(prefs.profiles.first().firstOrNull()?.id)
        }
    }

    /** Persist measured latencies (ms) onto the profiles. */
    suspend fun applyPingResults(results: Map<String, Int>) {
        // An empty map returns without rewriting the stored profiles.
        if (results.isEmpty()) return
        val updated = prefs.profiles.first().map { profile ->
            val ms = results[profile.id]
            // Example: results of {"a" to 120} set ping 120 on profile "a", and every other
            // profile keeps its previous ping. Ids that are not in the stored list are ignored.
            if (ms != null) profile.copy(ping = ms) else profile
        }
        prefs.saveProfiles(updated)
    }

    /**
     * These setting flows and setters forward straight to AppPreferences without checks.
     */
    val smartConnect: Flow<Boolean> = prefs.smartConnect
    suspend fun setSmartConnect(enabled: Boolean) = prefs.setSmartConnect(enabled)

    val killSwitch: Flow<Boolean> = prefs.killSwitch
    suspend fun setKillSwitch(enabled: Boolean) = prefs.setKillSwitch(enabled)

    val autoUpdateSubs: Flow<Boolean> = prefs.autoUpdateSubs
    suspend fun setAutoUpdateSubs(enabled: Boolean) = prefs.setAutoUpdateSubs(enabled)

    suspend fun setBooster(enabled: Boolean) = prefs.setBooster(enabled)

    /** Re-fetch only subscriptions that haven't been updated in the last 24h. */
    suspend fun updateStaleSubscriptions(): Result<Unit> = runCatching {
        val now = System.currentTimeMillis()
        prefs.subscriptions.first()
            .filter { now - it.lastUpdated >= AppConfig.SUB_AUTO_UPDATE_INTERVAL_MS }
            .forEach { updateSubscription(it.id) }
    }

    val booster: Flow<Boolean> = prefs.booster
    val autoPing: Flow<Boolean> = prefs.autoPing
    val autoPingMinutes: Flow<Int> = prefs.autoPingMinutes

    /**
     * minutes is stored as given, with no range check here.
     */
    suspend fun setAutoPing(enabled: Boolean, minutes: Int) = prefs.setAutoPing(enabled, minutes)
    val allowedApps: Flow<Set<String>> = prefs.allowedApps
    suspend fun setAllowedApps(packages: Set<String>) = prefs.setAllowedApps(packages)

    val sessions: Flow<List<SessionRecord>> = prefs.sessions
    /**
     * Session history lives in prefs, and this repository only forwards additions and clearing.
     */
    suspend fun addSession(record: SessionRecord) = prefs.addSession(record)
    suspend fun clearSessions() = prefs.clearSessions()

    private fun deriveName(url: String): String {
        return runCatching {
            // URI throws on malformed input, and host is null when the URL has no server part;
            // both cases fall back to "Subscription", otherwise the hostname becomes the name.
            URI(url).host
        }.getOrNull() ?: "Subscription"
    }
}
