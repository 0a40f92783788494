package br.com.vellerel.player

import br.com.vellerel.data.Episode
import br.com.vellerel.data.Item

// Um item tocável.
data class PlayItem(
    val title: String,
    val url: String,
    val live: Boolean,
    val item: Item,
    val ep: Episode? = null,
    val number: Int? = null,
)
