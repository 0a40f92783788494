package br.com.vellerel.ui

private class ShelfRowRestoreReset(private val state: HomeState) : () -> Unit {
    override fun invoke() {
        // Clearing the key means no shelf item is restored on return.
        state.restoreKey = null
    }
}
