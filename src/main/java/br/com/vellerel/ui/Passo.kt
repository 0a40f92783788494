/*
 * Closed set of step states; Erro carries msg, Baixando a fraction.
 */
package br.com.vellerel.ui

sealed interface Passo {
    data object Perguntar : Passo
    data class Erro(val msg: String) : Passo
    data object Liberar : Passo
    data class Baixando(val fracao: Float) : Passo
}
