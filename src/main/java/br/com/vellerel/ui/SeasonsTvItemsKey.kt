/*
 * Maps a list index to the key of the season number at items[index].
 */
package br.com.vellerel.ui

class SeasonsTvItemsKey(private val key: Function1<Int, Any>, private val items: List<Int>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
