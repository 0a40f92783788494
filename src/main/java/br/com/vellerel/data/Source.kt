package br.com.vellerel.data

/** Fonte de catálogo, com detalhes sob demanda. */
interface Source {
    /**
     * Loads the full catalog; detail calls below are separate and on demand.
     */
    suspend fun load(): Catalog

    /** Sinopse sob demanda de um filme (null se não houver). Opcional. */
    suspend fun movieInfo(movie: Item): MovieInfo? = null

    /** Episódios de uma série, sob demanda. */
    suspend fun episodes(series: Item): List<Episode>
}
