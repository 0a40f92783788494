// Stand-in: um leitor/escritor de JSON mínimo para os servidores de teste (stubs/servers), em Kotlin puro,
// para rodar dentro e fora do sandbox do Robolectric (o org.json do android-all só existe dentro dele).
package br.com.vellerel.stubs

/** Objetos viram LinkedHashMap<String, Any?>, listas viram List<Any?>, números Long ou Double. */
internal object Json {
    fun ler(s: String): Any? = Leitor(s).run { val v = valor(); espaco(); require(i == s.length) { "JSON com sobra em $i" }; v }

    fun escrever(v: Any?): String = StringBuilder().also { escrever(v, it) }.toString()

    private fun escrever(v: Any?, sb: StringBuilder) {
        when (v) {
            null -> sb.append("null")
            is String -> texto(v, sb)
            is Boolean, is Int, is Long -> sb.append(v)
            is Number -> v.toDouble().let { if (it == Math.floor(it) && Math.abs(it) < 1e15) sb.append(it.toLong()) else sb.append(it) }
            is Map<*, *> -> {
                sb.append('{')
                var primeiro = true
                for ((k, x) in v) {
                    if (!primeiro) sb.append(',')
                    primeiro = false
                    texto(k.toString(), sb); sb.append(':'); escrever(x, sb)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); escrever(x, sb) }
                sb.append(']')
            }
            else -> texto(v.toString(), sb)
        }
    }

    private fun texto(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append(String.format("\\u%04x", c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }

    private class Leitor(val s: String) {
        var i = 0

        fun espaco() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun valor(): Any? {
            espaco()
            require(i < s.length) { "JSON acabou antes da hora" }
            // The words true, false and null are only skipped by length below, so any letters
            // after t, f or n pass, where a standard JSON parser checks the whole word.
            return when (val c = s[i]) {
                '{' -> {
                    i++
                    val m = LinkedHashMap<String, Any?>()
                    espaco()
                    if (s[i] == '}') { i++; return m }
                    while (true) {
                        espaco()
                        val k = texto()
                        espaco(); require(s[i++] == ':') { "falta ':' em $i" }
                        m[k] = valor()
                        espaco()
                        // Any character other than '}' after a member is taken as the separator
                        // without checking that it is a comma, so {"a":1;"b":2} is read as two
                        // members, unlike standard JSON, which rejects it; arrays below do the
                        // same.
                        if (s[i++] == '}') return m
                    }
                    @Suppress("UNREACHABLE_CODE") m
                }
                '[' -> {
                    i++
                    val l = ArrayList<Any?>()
                    espaco()
                    if (s[i] == ']') { i++; return l }
                    while (true) {
                        l.add(valor())
                        espaco()
                        if (s[i++] == ']') return l
                    }
                    @Suppress("UNREACHABLE_CODE") l
                }
                '"' -> texto()
                't' -> { i += 4; true }
                'f' -> { i += 5; false }
                'n' -> { i += 4; null }
                else -> {
                    val ini = i
                    // Any mix of digits, signs, dots and e/E is taken, including a leading '+',
                    // which standard JSON rejects.
                    while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
                    require(i > ini) { "JSON inválido em $ini: '$c'" }
                    val n = s.substring(ini, i)
                    n.toLongOrNull() ?: n.toDouble()
                }
            }
        }

        fun texto(): String {
            require(s[i++] == '"') { "esperava texto em ${i - 1}" }
            val sb = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000c')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}

// Acesso cômodo aos mapas lidos.
@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): MutableMap<String, Any?> = (this as? MutableMap<String, Any?>) ?: LinkedHashMap()
@Suppress("UNCHECKED_CAST")
internal fun Any?.lista(): List<Any?> = (this as? List<Any?>) ?: emptyList()
internal fun Map<String, Any?>.txt(k: String): String? = this[k]?.let { if (it is Double && it == Math.floor(it)) it.toLong().toString() else it.toString() }
internal fun Map<String, Any?>.num(k: String): Long? = when (val v = this[k]) { is Number -> v.toLong(); is String -> v.toLongOrNull(); else -> null }
internal fun Map<String, Any?>.bool(k: String): Boolean = when (val v = this[k]) { is Boolean -> v; is Number -> v.toInt() != 0; is String -> v == "1" || v == "true"; else -> false }
