/*
 * Lists series notices, trying the active or given profile's endpoint first, then the general
 * /avisos list; failures or non-200 answers yield an empty list.
 */
package br.com.vellerel.data

suspend fun listarAvisosSerie(perfilId: Long?, token: String): List<AvisoSerie> {
    val pid = (perfilId ?: Library.perfilAtivo?.id)?.takeIf { it > 0L }
    if (pid != null) {
        val rp = runCatching { pedir("GET", "/perfis/$pid/avisos", null, token) }.getOrNull()
        if (rp != null && rp.status == 200) return NativaApi.parseAvisosArray(rp.array())
    }
    val r = runCatching { pedir("GET", "/avisos", null, token) }.getOrNull()
    return if (r != null && r.status == 200) NativaApi.parseAvisosArray(r.array()) else emptyList()
}
