/*
 * Maps a list index to the content type of items[index], adapting a per-episode function for lazy
 * lists.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Episode

class SeasonsEpisodeItemsContentType(private val contentType: Function1<Episode, Any?>, private val items: List<Episode>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
