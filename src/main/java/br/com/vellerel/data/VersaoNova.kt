/*
 * Immutable value type holding seven fields, with equality, hashing and copy generated by the data
 * class.
 */
package br.com.vellerel.data

data class VersaoNova(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val tamanho: Long,
    val notas: String,
    val obrigatoria: Boolean
)
