package br.com.vellerel.data

/** Tipo de um item do catálogo. */
enum class Kind { LIVE, MOVIE, SERIES }

/** Categoria de uma seção (id da fonte e nome mostrado). */
data class Category(val id: String, val name: String)

/**
 * Item do catálogo: canal, filme ou série. [key] é única por tipo + id e identifica o item em
 * favoritos, histórico e avisos. Canais juntados guardam o nome de origem e as URLs reserva.
 */
data class Item(
    val id: String,
    val name: String,
    val logo: String?,
    val categoryId: String,
    val kind: Kind,
    val url: String? = null,
    val epgId: String? = null,
    val tvgName: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val year: String? = null,
    val backdrop: String? = null,
    val added: Long = 0L,
    val originalName: String? = null,
    val fallbackUrls: List<String> = emptyList(),
) {
    val key: String get() = "${kind.name}:$id"
}

/** Entrada do histórico: item, episódio (séries), posição e duração em ms, e quando foi vista. */
data class HistoryEntry(val item: Item, val ep: Episode?, val pos: Long, val dur: Long, val at: Long) {
    /** Quanto já foi visto (0..1); 0 sem duração conhecida. */
    val fraction: Float get() = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
}
