// Stand-in: o servidor de atualizações do app, https://atualizacoes.example. Responde GET /api/v1/app/android com a
// versão publicada (dados/atualizacao.json, os campos que data/Atualizacao.kt lê) e serve o APK em
// /api/v1/app/arquivo/<nome>, com o SHA-256 e o tamanho calculados aqui dos próprios bytes. O "APK" é um zip pequeno
// feito na hora (o aparelho de teste não instala de verdade).
package br.com.vellerel.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class Atualizacoes(pasta: File) {
    private val dados = Json.ler(File(pasta, "atualizacao.json").readText()).obj()
    private val nome = dados.txt("arquivo") ?: "nativa.apk"
    /**
     * Not a real APK: one text entry in a zip. The hash and size match the bytes served, but
     * Android cannot install it.
     */
    private val apk: ByteArray = ByteArrayOutputStream().also { o ->
        ZipOutputStream(o).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 0 })
            z.write("versionCode=${dados.txt("versionCode")} versionName=${dados.txt("versionName")}\n".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    fun atender(p: Pedido): Resposta = when (p.caminho) {
        "/api/v1/app/android" -> json(200, mapOf(
            "versionCode" to dados["versionCode"], "versionName" to dados["versionName"],
            "url" to "/api/v1/app/arquivo/$nome", "sha256" to sha256, "tamanho" to apk.size,
            "notas" to dados["notas"], "obrigatoria" to dados.bool("obrigatoria"),
        ))
        "/api/v1/app/arquivo/$nome" -> Resposta(200, "application/vnd.android.package-archive", apk)
        else -> erro(404, "Não encontrado")
    }
}
