/*
 * Immutable value for one episode, where plot defaults to null and ehFiller defaults to false.
 */
package br.com.vellerel.data

data class Episode(
    val title: String,
    val season: Int,
    val number: Int,
    val url: String,
    val logo: String?,
    val plot: String? = null,
    val ehFiller: Boolean = false
)
