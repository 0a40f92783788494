/*
 * Enum with exactly two constants, CODIGO and SENHA.
 */
package br.com.vellerel.ui

enum class Mode { CODIGO, SENHA }
