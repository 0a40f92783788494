package br.com.vellerel.player

// Fila de reprodução da sessão.
object PlayerQueue {
    /**
     * Shared by the whole session; index points into items.
     */
    var items: List<PlayItem> = emptyList()
    var index: Int = 0
    /**
     * Start position in milliseconds.
     */
    var startMs: Long = 0L
    // true = modo Reels; false = série (padrão).
    var modoReels: Boolean = false
    // true = pula fillers.
    var pularFillers: Boolean = false
}
