/*
 * Fetches metadata for a movie or series. It first tries /tmdb, and if that answer has no
 * recognized field it falls back to /titulo, then looks up /trailer and /classificacao using the
 * returned id. Each request runs inside runCatching, so a failed call only moves on to the next
 * path or leaves a field null.
 */
package br.com.vellerel.data

import java.util.Locale

suspend fun buscarTmdbInfo(tipo: String, token: String?, titulo: String, ano: String): TmdbInfo? {
    // Any casing of "tv" or "series" maps to "series"; every other value, such as "anime", becomes
    // "movie".
    val tipoTmdb = if (tipo.equals("tv", true) || tipo.equals("series", true)) "series" else "movie"
    // An explicit token takes priority over the session token.
    val tok = token ?: Library.tokenSessao

    // Caminho 1: /tmdb; usado direto quando o JSON traz algum dado reconhecido.
    val respTmdb = runCatching {
        pedir("GET", "/tmdb?titulo=${NativaApi.enc(titulo)}&nome=${NativaApi.enc(titulo)}&tipo=$tipoTmdb&ano=${NativaApi.enc(ano)}", null, tok)
    }.getOrNull()
    if (respTmdb != null && respTmdb.status == 200) {
        val tj = respTmdb.json()
        // An empty object, or one without id, sinopse, nota or classificacao, still falls through
        // to the second path even on status 200.
        if (tj.length() > 0 && (tj.has("id") || tj.has("sinopse") || tj.has("nota") || tj.has("classificacao"))) {
            return NativaApi.parseTmdbJson(tj, titulo)
        }
    }

    // Caminho 2: /titulo, completado com trailer e classificacao quando ha id.
    val resultadosTitulo = runCatching {
        pedir("GET", "/titulo?tipo=$tipoTmdb&nome=${NativaApi.enc(titulo)}&ano=${NativaApi.enc(ano)}", null, tok).array()
    }.getOrNull()
    // Only the first match is used; an empty array or a failed call returns null.
    val resultado = resultadosTitulo?.optJSONObject(0) ?: return null

    val tmdbId = resultado.optInt("id", 0)
    val notaNum = resultado.optDouble("nota", 0.0)
    // Locale.US keeps a dot separator, so 7 becomes "7.0"; a zero or missing score becomes null.
    val nota = if (notaNum > 0) String.format(Locale.US, "%.1f", notaNum) else null
    val sinopse = resultado.optString("sinopse").takeIf { it.isNotBlank() }
    // Uses the caller's ano when the result has no year.
    val anoFinal = resultado.optString("ano").takeIf { it.isNotBlank() } ?: ano.takeIf { it.isNotBlank() }
    val poster = resultado.optString("poster").takeIf { it.isNotBlank() }
    val fundo = resultado.optString("fundo").takeIf { it.isNotBlank() }

    var trailer: String? = null
    var classificacao: String? = null
    val motivos = mutableListOf<String>()
    // Without a positive id, trailer and classificacao stay null and motivos stays empty.
    if (tmdbId > 0) {
        runCatching {
            trailer = pedir("GET", "/trailer?tipo=$tipoTmdb&id=$tmdbId", null, tok).json().optString("youtube").takeIf { y -> y.isNotBlank() }
        }
        // This block is kept separate so a failed trailer request does not prevent the rating
        // lookup.
        runCatching {
            val cj = pedir("GET", "/classificacao?tipo=$tipoTmdb&id=$tmdbId", null, tok).json()
            classificacao = cj.optString("idade").takeIf { c -> c.isNotBlank() }
            val marr = cj.optJSONArray("motivos")
            // Blank reasons are skipped.
            if (marr != null) for (i in 0 until marr.length()) marr.optString(i).takeIf { m -> m.isNotBlank() }?.let { m -> motivos.add(m) }
        }
    }

    // "temporadas" pode vir como objeto ou como array.
    return TmdbInfo(
        id = tmdbId,
        titulo = resultado.optString("titulo").takeIf { it.isNotBlank() } ?: titulo,
        sinopse = sinopse,
        nota = nota,
        ano = anoFinal,
        poster = poster,
        backdrop = fundo,
        classificacao = classificacao,
        motivosClassificacao = motivos,
        trailerYoutube = trailer,
        temporadas = NativaApi.parseTemporadas(resultado.optJSONObject("temporadas") ?: resultado.optJSONArray("temporadas")),
        fillers = NativaApi.parseFillers(resultado.optJSONArray("fillers"))
    )
}
