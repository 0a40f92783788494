package br.com.vellerel.data

import java.io.IOException
import java.io.Reader
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Cliente HTTP único do app (OkHttp). Status fora de 2xx vira IOException. */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Corpo inteiro da resposta como texto. */
    fun text(url: String): String = get(url) { it.readText() }

    /** Abre [url] e entrega o corpo ao [block] como Reader. */
    fun <T> get(url: String, block: (Reader) -> T): T {
        val req = Request.Builder().url(url).build()
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Erro ${resp.code} ao abrir $url")
            val body = resp.body ?: throw IOException("Resposta vazia de $url")
            body.charStream().use(block)
        }
    }
}
