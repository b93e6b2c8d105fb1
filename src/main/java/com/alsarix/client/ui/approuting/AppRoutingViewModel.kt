/*
 * Builds the list of installed apps that request the INTERNET permission, leaves out this app, and
 * exposes it next to the stored set of chosen package names. The list loads once, when the view
 * model is created, and loading is true for that time. Toggling or clearing a choice only writes
 * to preferences. The selected flow then shows the change when preferences emit the new set.
 */
package com.alsarix.client.ui.approuting

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsarix.client.data.local.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** برنامه‌های نصب‌شده (فقط آنهایی که INTERNET دارند)، به‌جز برنامهٔ خودمان. */
class AppRoutingViewModel(
    app: Application,
    private val prefs: AppPreferences,
) : AndroidViewModel(app) {

    private val pm = app.packageManager
    private val selfPackage = app.packageName

    private val _apps = MutableStateFlow<List<AppInfo>>(emptyList())
    val apps: StateFlow<List<AppInfo>> = _apps.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Starts as an empty set until preferences emit, and stops collecting five seconds after the
     * last subscriber leaves.
     */
    val selected: StateFlow<Set<String>> = prefs.allowedApps
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    init {
        viewModelScope.launch {
            _loading.value = true
            // The package manager queries run on the IO dispatcher, off the main thread.
            _apps.value = withContext(Dispatchers.IO) { loadApps() }
            _loading.value = false
        }
    }

    fun toggle(packageName: String, enabled: Boolean) {
        // The selected flow shows this change only once preferences emit the updated set.
        viewModelScope.launch { prefs.setAllowedApp(packageName, enabled) }
    }

    fun clearAll() {
        viewModelScope.launch { prefs.setAllowedApps(emptySet()) }
    }

    @Suppress("DEPRECATION")
    private fun loadApps(): List<AppInfo> {
        // If the query throws, the list stays empty and loading still ends.
        val packages = runCatching { pm.getInstalledPackages(PackageManager.GET_PERMISSIONS) }
            .getOrDefault(emptyList())

        return packages.asSequence()
            .filter { it.packageName != selfPackage }
            .filter { pkg ->
                pkg.requestedPermissions?.any { it == Manifest.permission.INTERNET } == true
            }
            .mapNotNull { pkg ->
                val ai = pkg.applicationInfo ?: return@mapNotNull null
                // If the label lookup fails, the package name is shown instead.
                val label = runCatching { pm.getApplicationLabel(ai).toString() }
                    .getOrDefault(pkg.packageName)
                AppInfo(packageName = pkg.packageName, label = label)
            }
            .sortedBy { it.label.lowercase() }
            .toList()
    }
}
