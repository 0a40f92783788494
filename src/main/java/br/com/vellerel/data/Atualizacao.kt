package br.com.vellerel.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import br.com.vellerel.BuildConfig
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Atualiza o app pelo próprio celular.
 *
 * Fluxo: o app pergunta ao servidor se existe versão nova
 * ([conferir]); se existe, baixa o APK com barra de progresso ([baixar])
 * conferindo o SHA-256 que veio da API — assim o arquivo não chega corrompido.
 * Depois [instalar] abre a confirmação do próprio Android.
 */
object Atualizacao {

    private val base = "https://atualizacoes.example".trimEnd('/')

    /**
     * Pergunta “tem versão nova?” e devolve o comunicado (ou null se não tem,
     * se a API falhou, se não há versão publicada — tudo vira “não tem” para o
     * aviso nunca atrapalhar uso).
     */
    suspend fun conferir(): VersaoNova? = withContext(Dispatchers.IO) {
        try {
            val pedido = Request.Builder()
                .url("$base/api/v1/app/android")
                .header("Cache-Control", "no-cache")
                .build()
            Http.client.newCall(pedido).execute().use { resposta ->
                if (!resposta.isSuccessful) return@withContext null
                // An empty or invalid body makes JSONObject throw, and the catch turns that into
                // "no update".
                val o = JSONObject(resposta.body?.string() ?: "")
                val nova = VersaoNova(
                    versionCode = o.optInt("versionCode"),
                    versionName = o.optString("versionName"),
                    url = o.optString("url"),
                    sha256 = o.optString("sha256").lowercase(),
                    tamanho = o.optLong("tamanho"),
                    notas = o.optString("notas"),
                    obrigatoria = o.optBoolean("obrigatoria"),
                )
                // Versão publicada precisa ser maior que a instalada, com link e
                // assinatura válidos. Qualquer coisa fora disso cala o aviso.
                val maisNova = nova.versionCode > BuildConfig.VERSION_CODE &&
                    nova.url.startsWith("/api/v1/app/arquivo/") &&
                    nova.sha256.length == 64
                if (maisNova) nova else null
            }
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the generic catch below. Otherwise a cancelled
            // coroutine would quietly return null as if there were no update.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Baixa o APK no cache e confere o SHA-256 ([progresso] recebe 0..1).
     * Cada download zera a pasta, para o cache não acumular APKs velhos
     * dentro do aparelho.
     */
    suspend fun baixar(context: Context, v: VersaoNova, progresso: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            val pasta = File(context.cacheDir, "atualizacao").apply {
                mkdirs()
                // The folder is cleared before every download, so the previous APK is gone even if
                // this download fails.
                listFiles()?.forEach { it.delete() }
            }
            val destino = File(pasta, "nativa-${v.versionCode}.apk")
            val digest = MessageDigest.getInstance("SHA-256")

            val pedido = Request.Builder().url("$base${v.url}").build()
            Http.client.newCall(pedido).execute().use { resposta ->
                if (!resposta.isSuccessful) {
                    throw IOException("Não deu para baixar a atualização (erro ${resposta.code}).")
                }
                val corpo = resposta.body ?: throw IOException("Resposta vazia")
                // contentLength is -1 when the server sends no length, so the size from the API is
                // used instead. If both are 0, progress is never reported.
                val total = corpo.contentLength().takeIf { it > 0 } ?: v.tamanho
                var lido = 0L
                corpo.byteStream().use { entrada ->
                    destino.outputStream().use { saida ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = entrada.read(buffer)
                            if (n < 0) break
                            saida.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            lido += n
                            // coerceIn keeps the value inside 0..1 even when more bytes arrive
                            // than the declared total. For example, 2 MB read against 1 MB
                            // declared still reports 1.
                            if (total > 0) progresso((lido.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            }

            // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters. This
            // matches the lowercased, 64-character sha256 accepted by conferir.
            val confere = digest.digest().joinToString("") { "%02x".format(it) }
            if (confere != v.sha256) {
                // A file whose hash does not match is removed, so it never reaches instalar.
                destino.delete()
                throw IOException("O arquivo baixado veio corrompido. Tente de novo.")
            }
            destino
        }

    /**
     * Entrega o APK ao sistema via PackageInstaller; o Android mostra a
     * confirmação e o resultado chega por broadcast em [ResultadoInstalacao].
     */
    fun instalar(context: Context, apk: File) {
        val packageManager = context.packageManager
        val installer = packageManager.packageInstaller
        val paramsSessao = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL,
        ).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
        }

        val sessionId = installer.createSession(paramsSessao)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { entrada ->
                session.openWrite("nativa.apk", 0, apk.length()).use { saida ->
                    entrada.copyTo(saida)
                    // The written bytes are flushed to storage before the session is committed.
                    session.fsync(saida)
                }
            }
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 on, a PendingIntent must declare its mutability. The
                    // installer adds the result extras to this intent, so it has to be mutable.
                    PendingIntent.FLAG_MUTABLE
                } else 0)
            val pi = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, ResultadoInstalacao::class.java),
                pendingFlags,
            )
            session.commit(pi.intentSender)
        }
    }

    /**
     * Android 8+ só instala de app fora da loja se o usuário liberou a fonte
     * desconhecida — e essa permissão é POR APP.
     */
    fun podeInstalar(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
}
