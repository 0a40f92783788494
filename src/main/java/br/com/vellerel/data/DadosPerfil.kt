package br.com.vellerel.data

// Favoritos, histórico e avisos de séries de um perfil.
data class DadosPerfil(
    val favoritos: List<Item>,
    val historico: List<HistoryEntry>,
    val avisos: List<AvisoSerie> = emptyList(),
)
