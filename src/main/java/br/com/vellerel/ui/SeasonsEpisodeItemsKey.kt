/*
 * Maps a list index to the key of items[index], adapting a per-episode key function for lazy
 * lists.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Episode

class SeasonsEpisodeItemsKey(private val key: Function1<Episode, Any>, private val items: List<Episode>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
