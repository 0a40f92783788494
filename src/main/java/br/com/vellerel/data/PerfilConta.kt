/*
 * Describes one account profile; by default it is not infantil, has no PIN and uses the "padrao"
 * avatar.
 */
package br.com.vellerel.data

data class PerfilConta(
    val id: Long,
    val nome: String,
    val infantil: Boolean = false,
    val temPin: Boolean = false,
    val avatar: String = "padrao",
)
