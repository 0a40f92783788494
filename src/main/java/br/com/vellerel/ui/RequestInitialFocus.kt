package br.com.vellerel.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestInitialFocus(focoInicial: FocusRequester) {

    // Wait for the next frame before requesting focus.
    withFrameNanos { }

    // A failing focus request is swallowed, so a missing target never crashes the screen.
    runCatching { focoInicial.requestFocus() }
}
