/*
 * A no-argument callback that clears the home state's saved restore key.
 */
package br.com.vellerel.ui

internal class ShelfRowRestoreReset(private val state: HomeState) : () -> Unit {
    override fun invoke() {
        state.restoreKey = null
    }
}
