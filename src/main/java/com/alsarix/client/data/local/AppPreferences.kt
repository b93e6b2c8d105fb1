/*
 * Keeps the app's login state, subscriptions, profiles, settings and session history in one
 * Preferences DataStore. Each value is read as a Flow mapped from the store's data and changed
 * through a suspend edit. Lists and objects are saved as JSON strings with one Gson instance.
 * decodeList turns a missing, blank or unparsable string into an empty list, so readers never see
 * a decode error. Updates that depend on the stored list decode and rewrite it inside a single
 * edit, so overlapping calls apply one after another.
 */
package com.alsarix.client.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alsarix.client.core.AppConfig
import com.alsarix.client.data.model.ProfileConfig
import com.alsarix.client.data.model.SessionRecord
import com.alsarix.client.data.model.Subscription
import com.alsarix.client.data.model.SubscriptionUserInfo
import com.alsarix.client.data.model.UserSession
import com.alsarix.client.ui.theme.AppPalette
import com.alsarix.client.ui.theme.ThemeMode
import java.lang.reflect.Type
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One preferences file for the whole app. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Settings + session + server store (DataStore). */
class AppPreferences(private val context: Context) {

    // These strings are the stored identifiers, so renaming one leaves values already saved under
    // the old name unreadable.
    object Keys {
        val LOGGED_IN = booleanPreferencesKey("logged_in")
        val PANEL_URL = stringPreferencesKey("panel_url")
        val USERNAME = stringPreferencesKey("username")
        val TOKEN = stringPreferencesKey("token")
        val SUB_URL = stringPreferencesKey("sub_url")
        val SUBSCRIPTIONS = stringPreferencesKey("subscriptions_json")
        val PROFILES = stringPreferencesKey("profiles_json")
        val SELECTED = stringPreferencesKey("selected_profile_id")
        val USER_INFO = stringPreferencesKey("user_info_json")
        // Settings
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val PALETTE = stringPreferencesKey("palette")
        val SMART_CONNECT = booleanPreferencesKey("smart_connect")
        val KILL_SWITCH = booleanPreferencesKey("kill_switch")
        val BOOSTER = booleanPreferencesKey("booster")
        val AUTO_UPDATE_SUBS = booleanPreferencesKey("auto_update_subs")
        val AUTO_PING = booleanPreferencesKey("auto_ping")
        val AUTO_PING_MIN = intPreferencesKey("auto_ping_minutes")
        // Store & data
        val ALLOWED_APPS = stringPreferencesKey("allowed_apps_json")
        val SESSIONS = stringPreferencesKey("sessions_json")
        // Onboarding
        val ONBOARDING_SEEN = booleanPreferencesKey("onboarding_seen")
    }

    // Every JSON read and write here uses this instance, so the stored model types must stay
    // round-trippable through Gson.
    val gson = Gson()
    val dataStore: DataStore<Preferences> get() = context.dataStore

    // ───── Reads ─────
    val onboardingSeen: Flow<Boolean> = context.dataStore.data.map { it[Keys.ONBOARDING_SEEN] ?: false }
    val themeMode: Flow<ThemeMode> = ThemeModeFlow(context.dataStore.data)
    val palette: Flow<AppPalette> = PaletteFlow(context.dataStore.data, this)
    // Defaults differ per flag: smartConnect and autoUpdateSubs read as true until first written,
    // while onboardingSeen, killSwitch, booster and autoPing read as false.
    val smartConnect: Flow<Boolean> = context.dataStore.data.map { it[Keys.SMART_CONNECT] ?: true }
    val killSwitch: Flow<Boolean> = context.dataStore.data.map { it[Keys.KILL_SWITCH] ?: false }
    val autoUpdateSubs: Flow<Boolean> = context.dataStore.data.map { it[Keys.AUTO_UPDATE_SUBS] ?: true }
    val booster: Flow<Boolean> = context.dataStore.data.map { it[Keys.BOOSTER] ?: false }
    val autoPing: Flow<Boolean> = context.dataStore.data.map { it[Keys.AUTO_PING] ?: false }
    val autoPingMinutes: Flow<Int> = AutoPingMinFlow(context.dataStore.data)

    // The set is stored as a JSON list, and toSet collapses any duplicate package names on read.
    val allowedApps: Flow<Set<String>> = context.dataStore.data.map {
        decodeList<String>(it[Keys.ALLOWED_APPS], object : TypeToken<List<String>>() {}.type).toSet()
    }
    val sessions: Flow<List<SessionRecord>> = context.dataStore.data.map {
        decodeList<SessionRecord>(it[Keys.SESSIONS], object : TypeToken<List<SessionRecord>>() {}.type)
    }

    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { it[Keys.LOGGED_IN] ?: false }
    val session: Flow<UserSession?> get() = userSession
    val subscriptions: Flow<List<Subscription>> = context.dataStore.data.map {
        decodeList<Subscription>(it[Keys.SUBSCRIPTIONS], object : TypeToken<List<Subscription>>() {}.type)
    }
    val profiles: Flow<List<ProfileConfig>> = context.dataStore.data.map {
        decodeList<ProfileConfig>(it[Keys.PROFILES], object : TypeToken<List<ProfileConfig>>() {}.type)
    }
    // Emits null whenever the key is absent.
    val selectedProfileId: Flow<String?> = context.dataStore.data.map { it[Keys.SELECTED] }
    val userInfo: Flow<SubscriptionUserInfo> = context.dataStore.data.map {
        // A missing key or JSON that fails to parse both give a default SubscriptionUserInfo, so
        // this flow never emits null.
        val json = it[Keys.USER_INFO] ?: return@map SubscriptionUserInfo()
        runCatching { gson.fromJson(json, SubscriptionUserInfo::class.java) }.getOrNull() ?: SubscriptionUserInfo()
    }

    // ───── Writes ─────
    suspend fun saveSession(s: UserSession) = context.dataStore.edit { p -> saveSession(p, s) }
    suspend fun saveSubscriptions(list: List<Subscription>) = context.dataStore.edit {
        it[Keys.SUBSCRIPTIONS] = gson.toJson(list)
    }
    suspend fun saveProfiles(list: List<ProfileConfig>) = context.dataStore.edit {
        it[Keys.PROFILES] = gson.toJson(list)
    }
    // A null or blank id removes the key instead of storing it, so selectedProfileId then emits
    // null.
    suspend fun setSelectedProfile(id: String?) = context.dataStore.edit { p ->
        if (id.isNullOrBlank()) p.remove(Keys.SELECTED) else p[Keys.SELECTED] = id
    }
    suspend fun saveUserInfo(info: SubscriptionUserInfo?) = context.dataStore.edit { saveUserInfo(it, info, gson) }

    // ───── Writes (settings) ─────
    suspend fun setOnboardingSeen(seen: Boolean) = context.dataStore.edit { it[Keys.ONBOARDING_SEEN] = seen }
    suspend fun setThemeMode(mode: ThemeMode) = context.dataStore.edit { it[Keys.THEME_MODE] = mode.name }
    suspend fun setPalette(palette: AppPalette) = context.dataStore.edit { it[Keys.PALETTE] = palette.name }
    suspend fun setSmartConnect(enabled: Boolean) = context.dataStore.edit { it[Keys.SMART_CONNECT] = enabled }
    suspend fun setKillSwitch(enabled: Boolean) = context.dataStore.edit { it[Keys.KILL_SWITCH] = enabled }
    suspend fun setAutoUpdateSubs(enabled: Boolean) = context.dataStore.edit { it[Keys.AUTO_UPDATE_SUBS] = enabled }
    suspend fun setBooster(enabled: Boolean) = context.dataStore.edit { it[Keys.BOOSTER] = enabled }
    suspend fun setAutoPing(enabled: Boolean, minutes: Int) = context.dataStore.edit { setAutoPing(it, enabled, minutes) }
    // Replaces the whole stored list with the given set, unlike setAllowedApp, which changes one
    // entry.
    suspend fun setAllowedApps(packages: Set<String>) = context.dataStore.edit {
        it[Keys.ALLOWED_APPS] = gson.toJson(packages.toList())
    }
    // Reads the stored set, not a cached one, and rewrites it in the same edit, so a quick second
    // toggle, or a clear, cannot be overwritten by the first.
    suspend fun setAllowedApp(packageName: String, enabled: Boolean) = context.dataStore.edit {
        val current = decodeList<String>(it[Keys.ALLOWED_APPS], object : TypeToken<List<String>>() {}.type).toMutableSet()
        // Using a set makes repeated toggles harmless: enabling a package already present still
        // leaves exactly one entry.
        if (enabled) current.add(packageName) else current.remove(packageName)
        it[Keys.ALLOWED_APPS] = gson.toJson(current.toList())
    }
    // Keeps only the 60 most recent sessions.
    suspend fun addSession(record: SessionRecord) = context.dataStore.edit {
        // A record that lands after a log out (the stopping service writes it late) is dropped.
        if (it[Keys.LOGGED_IN] != true) return@edit
        // Decoding returns an empty list when nothing is stored yet, so the first record starts a
        // fresh history.
        val current = decodeList<SessionRecord>(it[Keys.SESSIONS], object : TypeToken<List<SessionRecord>>() {}.type)
        // The list is oldest first. For example, with a cap of 3 and stored [a, b, c], appending d
        // gives [a, b, c, d], and takeLast keeps [b, c, d], dropping the oldest.
        it[Keys.SESSIONS] = gson.toJson((current + record).takeLast(AppConfig.MAX_SESSION_HISTORY))
    }
    // After removal, the sessions flow emits an empty list through decodeList.
    suspend fun clearSessions() = context.dataStore.edit { it.remove(Keys.SESSIONS) }

    // Removes every key, settings included, so LOGGED_IN becomes absent and isLoggedIn reads
    // false. addSession then drops records until LOGGED_IN is written as true again.
    suspend fun clearAll() = context.dataStore.edit { it.clear() }

    // T is erased at runtime, so the Type argument is what tells Gson the element class. Each
    // caller passes a TypeToken for its own element type.
    fun <T> decodeList(json: String?, type: Type): List<T> {
        if (json.isNullOrBlank()) return emptyList()
        // runCatching turns a parse exception into null, and the elvis operator also covers Gson
        // returning null for JSON that is the literal null.
        return runCatching { gson.fromJson<List<T>>(json, type) }.getOrNull() ?: emptyList()
    }
}
