/*
 * Holds observable login state; setting error, busy or code recomposes any composable that reads
 * it.
 */
package br.com.vellerel.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class LoginState {
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var code by mutableStateOf<String?>(null)
}
