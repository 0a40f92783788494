package br.com.vellerel.player

// Um trecho da composição.
internal data class Trecho(val tipo: String, val rotulo: String, val fimMs: Long)
