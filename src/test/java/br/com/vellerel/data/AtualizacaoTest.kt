/*
 * A Robolectric test of the app update flow. Atualizacao.conferir finds the published version,
 * baixar downloads the APK while reporting progress, and the file is checked against the published
 * SHA-256. A download whose checksum does not match throws IOException and leaves nothing in the
 * cache's "atualizacao" folder.
 */
package br.com.vellerel.data

import br.com.vellerel.stubs.Servidores
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AtualizacaoTest {
    @Test fun baixaConfereOSha256EApagaOArquivoCorrompido() = runBlocking<Unit> {
        Servidores.iniciar()
        val app = RuntimeEnvironment.getApplication()
        // versão 4 publicada, maior que a 3 instalada
        val v = Atualizacao.conferir()!!
        assertEquals(4 to false, v.versionCode to v.obrigatoria)
        val passos = mutableListOf<Float>()
        val apk = Atualizacao.baixar(app, v) { passos += it }
        // Lowercase hex, two characters per byte, the same form as v.sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(v.sha256, sha)
        // The progress callback ends at exactly 1f.
        assertEquals(1f, passos.last())
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking; the
        // copy only changes the expected checksum so that it does not match.
        val e = assertThrows(IOException::class.java) { runBlocking { Atualizacao.baixar(app, v.copy(sha256 = "0".repeat(64))) {} } }
        assertEquals("O arquivo baixado veio corrompido. Tente de novo.", e.message)
        // After the failed download, the file from the first download is also gone, and the folder
        // is empty or missing.
        assertFalse(apk.exists())
        assertTrue(File(app.cacheDir, "atualizacao").listFiles().isNullOrEmpty())
    }
}
