/*
 * Derives a key and a Source from each SourceConfig variant, and extracts a parenthesized
 * four-digit year from titles.
 */
package br.com.vellerel.data

val SourceConfig.libraryKey: String
    get() = when(this) {
        is SourceConfig.M3u -> "m3u:${this.url}"
        is SourceConfig.Xtream -> "xtream:${this.server}|${this.user}"
    }

fun SourceConfig.toSource(): Source = when(this){
    is SourceConfig.M3u -> M3uSource(url)
    is SourceConfig.Xtream -> XtreamSource(server, user, pass)
}

private val YEAR = Regex("""\((\d{4})\)""")

/**
 * First match wins: "Film (1999)" gives "1999"; null when there is none.
 */
fun yearOf(name: String): String? = YEAR.find(name)?.groupValues?.get(1)
