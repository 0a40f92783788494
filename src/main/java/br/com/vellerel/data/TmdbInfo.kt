package br.com.vellerel.data

/**
 * Metadados de um título do catálogo. Todos os campos têm default, então um campo
 * ausente não impede a construção.
 *
 * [classificacao] = faixa etária; [motivosClassificacao] = categorias da classificação.
 * [trailerYoutube] = key do trailer no YouTube (null se não houver).
 * [temporadas] = índice→nome da temporada; [fillers] = números dos episódios filler.
 */
data class TmdbInfo(
    val id: Int = 0,
    val titulo: String? = null,
    val sinopse: String? = null,
    val nota: String? = null,
    val ano: String? = null,
    val duracao: String? = null,
    val generos: List<String> = emptyList(),
    val classificacao: String? = null,
    val motivosClassificacao: List<String> = emptyList(),
    val trailerYoutube: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val temporadas: Map<Int, String> = emptyMap(),
    val fillers: Set<Int> = emptySet()
)
