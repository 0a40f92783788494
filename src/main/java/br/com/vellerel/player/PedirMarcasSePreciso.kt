package br.com.vellerel.player

import br.com.vellerel.data.Episode
import br.com.vellerel.data.MarcasEpisodio
import br.com.vellerel.data.NativaApi

// Pede o mapa de marcas do episódio; só guarda se o item atual ainda for o do pedido.
internal suspend fun pedirMarcasSePreciso(
    item: PlayItem, ep: Episode, durMs: Long, absoluto: Int?,
    activity: PlayerActivity, pedido: String,
) {
    // Year falls back to an empty string when the item has none; duration goes in whole seconds,
    // so 95500 ms becomes 95.
    val m: MarcasEpisodio? = NativaApi.buscarMarcas(
        nomeSerie = item.item.name, ano = item.item.year ?: "",
        temporada = ep.season, episodio = ep.number,
        duracaoSeg = durMs / 1000L, absoluto = absoluto,
    )
    // The fetch suspends; if playback moved to another URL meanwhile, the stale map is dropped
    // instead of overwriting the newer item's marks.
    if (activity.current?.url == pedido) activity.marcasAtuais = m
}
