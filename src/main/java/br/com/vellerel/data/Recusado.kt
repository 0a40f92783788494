package br.com.vellerel.data

import java.io.IOException

/** Acesso recusado. */
class Recusado(message: String) : IOException(message)
