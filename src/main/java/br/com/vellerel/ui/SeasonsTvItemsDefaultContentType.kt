package br.com.vellerel.ui

// Default content type for the season list: none.
object SeasonsTvItemsDefault1 : Function1<Int?, Nothing?> {
  /**
   * Returning null for every season gives all rows one content type.
   */
  override fun invoke(it: Int?) = null
}
