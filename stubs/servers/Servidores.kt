// Stand-in: a rede do aparelho de teste. Sobe, uma vez por JVM, os servidores que o app chama e que não existem aqui
// (a API da conta https://catalogo.example, o servidor de atualizações https://atualizacoes.example, a lista de demonstração
// https://iptv-org.github.io e um painel Xtream/M3U em http://localhost:<porta>), num endereço 127.x.y.z sorteado.
// Os nomes https chegam a ele pelos ajustes do aparelho, não do app: o arquivo de hosts (-Djdk.net.hosts.file) e um
// certificado próprio feito na hora, num trust store (-Djavax.net.ssl.trustStore), ambos nos caminhos que a JVM recebeu.
package br.com.vellerel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.function.LongSupplier
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random

/** Um pedido HTTP já lido. */
internal class Pedido(
    val metodo: String,
    val host: String,
    val caminho: String,
    val query: Map<String, String>,
    private val cabecalhos: com.sun.net.httpserver.Headers,
    val corpo: ByteArray,
) {
    fun cabecalho(nome: String): String? = cabecalhos.getFirst(nome)
    val json: Map<String, Any?> by lazy { runCatching { Json.ler(String(corpo, Charsets.UTF_8)).obj() }.getOrDefault(LinkedHashMap()) }
    val form: Map<String, String> by lazy { campos(String(corpo, Charsets.UTF_8)) }
    /**
     * "Bearer" is matched case-sensitively here. HTTP treats auth scheme names as
     * case-insensitive, so "bearer x" gives null.
     */
    val token: String? get() = cabecalho("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
}

internal class Resposta(val status: Int, val tipo: String, val bytes: ByteArray, val extras: Map<String, String> = emptyMap())

internal fun json(status: Int, v: Any?) = Resposta(status, "application/json; charset=utf-8", Json.escrever(v).toByteArray())
internal fun erro(status: Int, msg: String) = json(status, mapOf("erro" to msg))
internal fun html(status: Int, s: String) = Resposta(status, "text/html; charset=utf-8", s.toByteArray())
internal fun texto(status: Int, s: String, tipo: String = "text/plain; charset=utf-8") = Resposta(status, tipo, s.toByteArray())

internal fun campos(q: String?): Map<String, String> =
    q.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

object Servidores {
    private const val BASE = "stubs.servidores.base"
    private const val RELOGIO = "stubs.servidores.relogio"
    private const val REINICIAR = "stubs.servidores.reiniciar"
    private const val FORA = "stubs.servidores.fora"

    /** Nomes https servidos (porta 443) e o http do painel (localhost). */
    private val NOMES = listOf("catalogo.example", "atualizacoes.example", "iptv-org.github.io", "localhost")

    /** Base http do painel Xtream / lista M3U: "http://localhost:<porta>". */
    val base: String get() = iniciar()

    /**
     * Sobe tudo uma vez por JVM (as classes podem vir carregadas em mais de um sandbox do Robolectric: o estado fica
     * nas propriedades do sistema). O relógio dos servidores passa a ser o de quem chamou por último.
     */
    fun iniciar(): String = synchronized(System.getProperties()) {
        val props = System.getProperties()
        props[RELOGIO] = LongSupplier { System.currentTimeMillis() }
        (props[BASE] as? String)?.let { return it }
        val dados = pastaDados()
        val ip = "127.${Random.nextInt(1, 255)}.${Random.nextInt(0, 256)}.${Random.nextInt(1, 255)}"
        val endereco = InetAddress.getByAddress(ip.split('.').map { it.toInt().toByte() }.toByteArray())
        val hosts = File(System.getProperty("jdk.net.hosts.file") ?: File(temp(), "hosts").path.also { System.setProperty("jdk.net.hosts.file", it) })
        val trust = File(System.getProperty("javax.net.ssl.trustStore") ?: File(temp(), "truststore.p12").path.also { System.setProperty("javax.net.ssl.trustStore", it) })
        val senha = System.getProperty("javax.net.ssl.trustStorePassword") ?: "stubs-tv".also { System.setProperty("javax.net.ssl.trustStorePassword", it) }
        trust.parentFile?.mkdirs()
        hosts.parentFile?.mkdirs()

        val ssl = certificado(ip, trust, senha)
        val exec = Executors.newCachedThreadPool { r -> Thread(r, "stubs-servidores").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(endereco, 0), 64)
        val https = try {
            HttpsServer.create(InetSocketAddress(endereco, 443), 64)
        } catch (e: IOException) {
            throw IOException("Não deu para abrir a porta 443 em $ip (precisa de root): ${e.message}", e)
        }
        https.httpsConfigurator = HttpsConfigurator(ssl)
        val local = "http://localhost:${http.address.port}"

        val painel = Painel(dados, local)
        val conta = ApiConta(dados, local, painel)
        val atualizacoes = Atualizacoes(dados)
        http.createContext("/") { atender(it) { p -> painel.atender(p) } }
        https.createContext("/") {
            atender(it) { p ->
                when (p.host) {
                    "catalogo.example" -> conta.atender(p)
                    "atualizacoes.example" -> atualizacoes.atender(p)
                    "iptv-org.github.io" -> painel.demo(p)
                    else -> erro(404, "Host desconhecido: ${p.host}")
                }
            }
        }
        http.executor = exec
        https.executor = exec
        http.start()
        https.start()
        hosts.writeText("$ip ${NOMES.joinToString(" ")}\n")
        props[REINICIAR] = Runnable { conta.reiniciar() }
        props[BASE] = local
        local
    }

    /** Agora, em ms, pelo relógio de quem chamou [iniciar] por último (o do sandbox do app). */
    fun agora(): Long = (System.getProperties()[RELOGIO] as? LongSupplier)?.asLong ?: System.currentTimeMillis()

    /** Volta contas, códigos, sessões, perfis, favoritos, histórico e avisos ao que está nos dados (e a conta ao ar). */
    fun reiniciarDados() {
        iniciar()
        contaForaDoAr(false)
        (System.getProperties()[REINICIAR] as Runnable).run()
    }

    /** Tira do ar (ou volta) a API da conta: as conexões a catalogo.example fecham sem resposta, como as de um servidor caído. */
    fun contaForaDoAr(fora: Boolean) {
        System.getProperties()[FORA] = fora
    }

    /**
     * O que um celular faz com o código da TV: abre a página do site e manda o formulário com login e senha.
     * Devolve a mensagem da página; lança [IOException] com a mensagem quando o site recusa.
     */
    fun confirmarNoCelular(codigo: String, login: String, senha: String): String {
        iniciar()
        val pagina = URL("https://catalogo.example/tv?codigo=" + URLEncoder.encode(codigo, "UTF-8"))
        val get = pagina.openConnection() as HttpURLConnection
        val form = get.inputStream.use { String(it.readBytes()) }
        val acao = Regex("""<form[^>]*action="([^"]+)"""").find(form)?.groupValues?.get(1) ?: "/tv"
        val post = URL(pagina, acao).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val corpo = listOf("codigo" to codigo, "login" to login, "senha" to senha)
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        post.outputStream.use { it.write(corpo.toByteArray()) }
        val ok = post.responseCode == 200
        val resp = (if (ok) post.inputStream else post.errorStream).use { String(it.readBytes()) }
        val msg = Regex("""<p id="mensagem">([^<]*)</p>""").find(resp)?.groupValues?.get(1) ?: resp
        if (!ok) throw IOException(msg)
        return msg
    }

    private fun atender(ex: HttpExchange, rota: (Pedido) -> Resposta) {
        try {
            val uri = ex.requestURI
            val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
            val p = Pedido(ex.requestMethod.uppercase(), host, uri.rawPath, campos(uri.rawQuery), ex.requestHeaders, ex.requestBody.readBytes())
            // The connection has already been accepted and the request read, so a client sees the
            // stream end with no response. A server that is really down would usually refuse the
            // connection or time out instead.
            if (host == "catalogo.example" && System.getProperties()[FORA] == true) return // fechada sem resposta (finally)
            val r = try { rota(p) } catch (e: Exception) { erro(500, "Erro no servidor: $e") }
            ex.responseHeaders["Content-Type"] = listOf(r.tipo)
            r.extras.forEach { (k, v) -> ex.responseHeaders[k] = listOf(v) }
            if (p.metodo == "HEAD") {
                ex.responseHeaders["Content-Length"] = listOf(r.bytes.size.toString())
                ex.sendResponseHeaders(r.status, -1)
            } else {
                ex.sendResponseHeaders(r.status, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
                if (r.bytes.isNotEmpty()) ex.responseBody.use { it.write(r.bytes) }
            }
        } catch (_: IOException) {
            // o cliente desistiu no meio (o player faz isso)
        } finally {
            ex.close()
        }
    }

    /** Certificado autoassinado para os nomes servidos (keytool do próprio JDK) e o trust store com ele. */
    private fun certificado(ip: String, trust: File, senha: String): SSLContext {
        val chaves = File(trust.parentFile ?: temp(), "servidor.p12")
        chaves.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val san = NOMES.joinToString(",") { "dns:$it" } + ",ip:$ip"
        val proc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "servidor", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=catalogo.example", "-ext", "SAN=$san", "-validity", "3650",
            "-storetype", "PKCS12", "-keystore", chaves.path, "-storepass", senha, "-keypass", senha,
        ).redirectErrorStream(true).start()
        val saida = proc.inputStream.readBytes()
        if (proc.waitFor() != 0) throw IOException("keytool falhou: " + String(saida))
        val ks = KeyStore.getInstance("PKCS12").apply { chaves.inputStream().use { load(it, senha.toCharArray()) } }
        val ts = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("servidor", ks.getCertificate("servidor"))
        }
        val tmp = File(trust.path + ".tmp")
        tmp.outputStream().use { ts.store(it, senha.toCharArray()) }
        tmp.renameTo(trust)
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, senha.toCharArray()) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    }

    private fun temp(): File = File(System.getProperty("java.io.tmpdir"), "stubs-servidores-" + ProcessHandle.current().pid()).apply { mkdirs() }

    /** stubs/servers/dados, procurado a partir da pasta de trabalho (a do projeto, no Maven e no aparelho). */
    private fun pastaDados(): File {
        System.getProperty("stubs.dados")?.let { return File(it) }
        var d: File? = File(System.getProperty("user.dir")).absoluteFile
        while (d != null) {
            File(d, "stubs/servers/dados").takeIf { it.isDirectory }?.let { return it }
            d = d.parentFile
        }
        throw IOException("stubs/servers/dados não encontrada a partir de " + System.getProperty("user.dir"))
    }
}
