package br.com.vellerel.data

import java.util.Locale

import org.json.JSONArray

suspend fun buscarTmdbInfo(tipo: String, token: String?, titulo: String, ano: String): TmdbInfo? {
    // Any spelling of "tv" or "series", in any case, maps to "series"; every other value,
    // including an empty one, is queried as "movie".
    val tipoTmdb = if (tipo.equals("SERIES", true) || tipo.equals("tv", true) || tipo.equals("series", true)) "series" else "movie"
    val tok = token ?: Library.tokenSessao

    // Caminho 1: /tmdb; usado direto quando o JSON traz algum dado reconhecido.
    val tressa = runCatching {
        pedir("GET", "/tmdb?titulo=${NativaApi.enc(titulo)}&nome=${NativaApi.enc(titulo)}&tipo=$tipoTmdb&ano=${NativaApi.enc(ano)}", null, tok)
    }.getOrNull()
    if (tressa != null && tressa.status == 200) {
        val tj = tressa.json()
        // An empty object or one without id, sinopse, nota or classificacao counts as no match and
        // falls through to /titulo.
        if (tj.length() > 0 && (tj.has("id") || tj.has("sinopse") || tj.has("nota") || tj.has("classificacao"))) {
            return NativaApi.parseTmdbJson(tj, titulo)
        }
    }

    // Caminho 2: /titulo, completado com trailer e classificacao quando ha id.
    val trespostasts = runCatching {
        pedir("GET", "/titulo?tipo=$tipoTmdb&nome=${NativaApi.enc(titulo)}&ano=${NativaApi.enc(ano)}", null, tok).array()
    }.getOrNull()
    val arr = trespostasts ?: JSONArray()
    // Only the first /titulo result is used; a failed call or empty array returns null.
    val obj = arr.optJSONObject(0) ?: return null

    val idtiulotmdb = obj.optInt("id", 0)
    val notatressa = obj.optDouble("nota", 0.0)
    // Formats with a dot regardless of device locale, e.g. 7.25 gives "7.3"; zero or missing gives
    // null.
    val notatressaStr = if (notatressa > 0) String.format(Locale.US, "%.1f", notatressa) else null
    val sinopseTs = obj.optString("sinopse").takeIf { it.isNotBlank() }
    // Falls back to the caller's year when the response has none.
    val anoTs = obj.optString("ano").takeIf { it.isNotBlank() } ?: ano.takeIf { it.isNotBlank() }
    val posterTs = obj.optString("poster").takeIf { it.isNotBlank() }
    val fundoTs = obj.optString("fundo").takeIf { it.isNotBlank() }

    var trailerTs: String? = null
    var classifTs: String? = null
    val motivosTs = mutableListOf<String>()
    // Trailer and classificacao failures are swallowed independently, so either can stay null
    // without losing the rest.
    if (idtiulotmdb > 0) {
        runCatching {
            trailerTs = pedir("GET", "/trailer?tipo=$tipoTmdb&id=$idtiulotmdb", null, tok).json().optString("youtube").takeIf { y -> y.isNotBlank() }
        }
        runCatching {
            val cj = pedir("GET", "/classificacao?tipo=$tipoTmdb&id=$idtiulotmdb", null, tok).json()
            classifTs = cj.optString("idade").takeIf { c -> c.isNotBlank() }
            val marr = cj.optJSONArray("motivos")
            if (marr != null) for (i in 0 until marr.length()) marr.optString(i).takeIf { m -> m.isNotBlank() }?.let { m -> motivosTs.add(m) }
        }
    }

    // "temporadas" pode vir como objeto ou como array.
    return TmdbInfo(
        id = idtiulotmdb,
        titulo = obj.optString("titulo").takeIf { it.isNotBlank() } ?: titulo,
        sinopse = sinopseTs,
        nota = notatressaStr,
        ano = anoTs,
        poster = posterTs,
        backdrop = fundoTs,
        classificacao = classifTs,
        motivosClassificacao = motivosTs,
        trailerYoutube = trailerTs,
        temporadas = NativaApi.parseTemporadas(obj.optJSONObject("temporadas") ?: obj.optJSONArray("temporadas")),
        fillers = NativaApi.parseFillers(obj.optJSONArray("fillers"))
    )
}
