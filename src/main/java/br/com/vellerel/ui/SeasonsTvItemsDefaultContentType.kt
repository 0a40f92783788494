package br.com.vellerel.ui

// Default content type for the season list: none.
object SeasonsTvItemsDefaultContentType : Function1<Int?, Nothing?> {
  /**
   * Returning null for every season gives all rows one content type.
   */
  override fun invoke(season: Int?) = null
}
