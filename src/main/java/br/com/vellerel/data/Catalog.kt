/*
 * Groups the live, movies and series sections; epgUrls defaults empty, account null.
 */
package br.com.vellerel.data

data class Catalog(
    val live: Section,
    val movies: Section,
    val series: Section,
    val epgUrls: List<String> = emptyList(),
    val account: Account? = null,
)
