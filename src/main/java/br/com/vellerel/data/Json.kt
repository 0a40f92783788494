package br.com.vellerel.data

import org.json.JSONArray
import org.json.JSONObject

// JSON de Item e Episode: o mesmo formato na Library (armazenamento) e na API.

fun Item.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .putOpt("logo", logo)
    .put("categoryId", categoryId)
    .put("kind", kind.name)
    .putOpt("url", url)
    .putOpt("epgId", epgId)
    .putOpt("tvgName", tvgName)
    .putOpt("plot", plot)
    .putOpt("rating", rating)
    .putOpt("genre", genre)
    .putOpt("year", year)
    .putOpt("backdrop", backdrop)
    .put("added", added)
    .putOpt("originalName", originalName)
    .apply { if (fallbackUrls.isNotEmpty()) put("fallbackUrls", JSONArray(fallbackUrls)) }

/** Lança exceção sem `id`, `name` ou com `kind` desconhecido. */
fun JSONObject.toItem(): Item = Item(
    id = getString("id"),
    name = getString("name"),
    logo = texto("logo"),
    categoryId = optString("categoryId"),
    kind = Kind.valueOf(getString("kind").uppercase()),
    url = texto("url"),
    epgId = texto("epgId"),
    tvgName = texto("tvgName"),
    plot = texto("plot"),
    rating = texto("rating"),
    genre = texto("genre"),
    year = texto("year"),
    backdrop = texto("backdrop"),
    added = optLong("added", 0L),
    originalName = texto("originalName"),
    fallbackUrls = optJSONArray("fallbackUrls")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
)

fun Episode.toJson(): JSONObject = JSONObject()
    .put("title", title)
    .put("season", season)
    .put("number", number)
    .put("url", url)
    .putOpt("logo", logo)
    .putOpt("plot", plot)
    .put("ehFiller", ehFiller)

/** Lança exceção sem `url`. */
fun JSONObject.toEpisode(): Episode = Episode(
    title = optString("title"),
    season = optInt("season", 1),
    number = optInt("number", 0),
    url = getString("url"),
    logo = texto("logo"),
    plot = texto("plot"),
    ehFiller = optBoolean("ehFiller", false),
)

/** Os objetos do array, pulando o que não for objeto. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

private fun JSONObject.texto(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotEmpty() }
