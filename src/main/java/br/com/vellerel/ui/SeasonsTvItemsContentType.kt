/*
 * Maps a list index to the content type of the season number at items[index].
 */
package br.com.vellerel.ui

class SeasonsTvItemsContentType(private val contentType: Function1<Int, Any?>, private val items: List<Int>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
