/*
 * Checks LoginViewModel's form validation one missing field at a time, before any request is made.
 */
package com.alsarix.client

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.ui.login.LoginMode
import com.alsarix.client.ui.login.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginViewModelTest {
    @get:Rule(order = 0) val store = FreshStore()

    @Test
    fun formIsCheckedBeforeAnyLogin() {
        val vm = LoginViewModel(app().container.authRepository)
        fun submitted(): String? { vm.submit(); return vm.ui.value.error }
        vm.onSubUrl("  ")
        assertEquals("Enter a valid subscription URL (http/https)", submitted())
        // Switching mode clears the previous error.
        vm.setMode(LoginMode.PANEL)
        assertNull(vm.ui.value.error)
        vm.onPanelUrl("panel.example")
        assertEquals("Enter a valid panel URL (http/https)", submitted())
        // Spaces around a valid URL pass, since the next error concerns the username.
        vm.onPanelUrl(" https://panel.example ")
        vm.onUsername("  ")
        assertEquals("Username is required", submitted())
        vm.onUsername("bob")
        assertEquals("Password is required", submitted())
    }
}
