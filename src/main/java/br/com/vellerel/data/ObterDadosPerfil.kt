package br.com.vellerel.data

/**
 * Favoritos, histórico de progresso e avisos do perfil.
 *
 * Usa o endpoint agregado `/perfis/{id}/dados`. Cai para os 3 endpoints separados se a resposta
 * não for 200 ou em erro.
 */
suspend fun obterDadosPerfil(perfilId: Long, token: String): DadosPerfil {
    // Any exception from the aggregate call, network or otherwise, becomes null here, so it always
    // falls through to the separate endpoints instead of propagating.
    val agregado = runCatching { pedir("GET", "/perfis/$perfilId/dados", token = token) }.getOrNull()
    // A non-200 response is treated like a failure; its body is never parsed.
    if (agregado != null && agregado.status == 200) {
        val raiz = agregado.json()
        return DadosPerfil(
            favoritos = NativaApi.parseFavoritosArray(raiz.optJSONArray("favoritos")),
            // aceita `progresso` ou, na falta dele, `historico`
            historico = NativaApi.parseHistoricoArray(
                raiz.optJSONArray("progresso") ?: raiz.optJSONArray("historico"),
            ),
            avisos = NativaApi.parseAvisosArray(raiz.optJSONArray("avisos")),
        )
    }
    // Fallback: endpoints separados, cada um vazio se falhar.
    val favoritos = runCatching {
        NativaApi.parseFavoritosArray(
            pedir("GET", "/perfis/$perfilId/favoritos", token = token).array(),
        )
    }.getOrDefault(emptyList())
    // Each section fails on its own: an error in one request leaves only that list empty, the
    // other two still load.
    val historico = runCatching {
        NativaApi.parseHistoricoArray(
            pedir("GET", "/perfis/$perfilId/historico?limite=60", token = token).array(),
        )
    }.getOrDefault(emptyList())
    // Avisos are fetched last, after favoritos and historico; the three separate calls run one
    // after another, not in parallel.
    val avisos = runCatching {
        NativaApi.parseAvisosArray(
            pedir("GET", "/perfis/$perfilId/avisos", token = token).array(),
        )
    }.getOrDefault(emptyList())
    return DadosPerfil(favoritos = favoritos, historico = historico, avisos = avisos)
}
