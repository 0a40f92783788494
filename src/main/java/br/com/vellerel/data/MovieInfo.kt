package br.com.vellerel.data

/**
 * Metadados de um título. Os campos de texto são opcionais; [temporadas] é
 * indexado pelo número da temporada, [fillers] traz os números dos episódios
 * filler, e os dois ficam vazios por padrão.
 */
data class MovieInfo(
    val plot: String?,
    val genre: String?,
    val backdrop: String?,
    val duration: String?,
    val year: String?,
    val rating: String?,
    val classificacao: String? = null,
    val trailerYoutube: String? = null,
    val temporadas: Map<Int, String> = emptyMap(),
    val fillers: Set<Int> = emptySet(),
)
