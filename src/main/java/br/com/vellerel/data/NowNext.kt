/*
 * Pairs the current programme, which may be null, with a list of upcoming programmes.
 */
package br.com.vellerel.data

data class NowNext(val now: Programme?, val upcoming: List<Programme>)
