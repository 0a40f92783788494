/*
 * Lists the Home screen tabs, each with its display label.
 */
package br.com.vellerel.ui

enum class HomeTab(val label: String) { HOME("Início"), LIVE("Ao vivo"), MOVIES("Filmes"), SERIES("Séries"), MINE("Minha lista") }
