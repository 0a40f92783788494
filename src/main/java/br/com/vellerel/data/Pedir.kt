package br.com.vellerel.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Uma chamada HTTP à API. Roda no Dispatchers.IO. Lança IOException com mensagem amigável em erro de rede. */
internal suspend fun pedir(
    metodo: String,
    caminho: String,
    corpo: JSONObject? = null,
    token: String? = null,
): NativaApi.Resposta = withContext(Dispatchers.IO) {
    // OkHttp exige body em POST/PUT/PATCH; manda "{}" se não houver corpo. Nos demais, null.
    val requestBody = when {
        // An explicit body wins even on GET or DELETE.
        corpo != null -> corpo.toString().toRequestBody(NativaApi.JSON)
        metodo == "POST" || metodo == "PUT" || metodo == "PATCH" -> "{}".toRequestBody(NativaApi.JSON)
        else -> null
    }
    // The token is sent only when non-blank; a blank or null token yields an unauthenticated
    // request.
    val request = Request.Builder()
        .url(NativaApi.base + caminho)
        .method(metodo, requestBody)
        .header("Content-Type", "application/json")
        .header("X-Nativa", "1")
        .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
        .build()
    try {
        // Non-2xx status codes do not throw; the caller checks the status. A missing body becomes
        // an empty string.
        Http.client.newCall(request).execute().use { resp ->
            NativaApi.Resposta(resp.code, resp.body?.string().orEmpty())
        }
    } catch (e: IOException) {
        // Only IOException is rewrapped with the friendly message; the original stays as the
        // cause.
        throw IOException("Sem conexão com o servidor. Confira a sua internet.", e)
    }
}
