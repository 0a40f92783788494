/*
 * Persists the access token, the active profile id and one catalog source as flat
 * SharedPreferences keys; the "type" key tells load() which SourceConfig to rebuild, and clear()
 * also wipes the token and the profile.
 */
package br.com.vellerel.data

import android.content.Context

/**
 * All values live in the private "vellerel" SharedPreferences file and are written asynchronously
 * with apply().
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("vellerel", Context.MODE_PRIVATE)

    /** Token de acesso; nulo quando ausente. */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /** Perfil ativo (0 = nenhum). */
    var perfilId: Long
        get() = sp.getLong("perfilId", 0L)
        set(v) = sp.edit().putLong("perfilId", v).apply()

    /**
     * An m3u type without a url, or a missing or unknown type, yields null; absent Xtream fields
     * come back as empty strings.
     */
    fun load(): SourceConfig? = when (sp.getString("type", null)) {
        "m3u" -> sp.getString("url", null)?.let { SourceConfig.M3u(it) }
        "xtream" -> SourceConfig.Xtream(
            sp.getString("server", "")!!,
            sp.getString("user", "")!!,
            sp.getString("pass", "")!!,
        )
        else -> null
    }

    fun save(cfg: SourceConfig) {
        // Removing every source key first means no field of a previously saved source kind is left
        // behind.
        val e = sp.edit().remove("type").remove("url").remove("server").remove("user").remove("pass")
        when (cfg) {
            is SourceConfig.M3u -> e.putString("type", "m3u").putString("url", cfg.url)
            is SourceConfig.Xtream -> e.putString("type", "xtream")
                .putString("server", cfg.server).putString("user", cfg.user).putString("pass", cfg.pass)
        }
        e.apply()
    }

    fun clear() = sp.edit().clear().apply()
}
