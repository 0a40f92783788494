/*
 * A saved source is either one M3U playlist url or Xtream server login credentials.
 */
package br.com.vellerel.data

/** Configuração persistida no aparelho. */
sealed interface SourceConfig {
    data class M3u(val url: String) : SourceConfig
    data class Xtream(val server: String, val user: String, val pass: String) : SourceConfig
}
