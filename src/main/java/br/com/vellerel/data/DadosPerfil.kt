package br.com.vellerel.data

// Favoritos, histórico e avisos de séries de um perfil.
data class DadosPerfil(
    val favoritos: List<Item> = emptyList(),
    val historico: List<HistoryEntry> = emptyList(),
    val avisos: List<AvisoSerie> = emptyList(),
)
