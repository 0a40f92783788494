package br.com.vellerel.ui

import br.com.vellerel.data.Episode

// Default content type for the episode list: none.
object SeasonsEpisodeItemsDefaultContentType : Function1<Episode?, Nothing?> {
  /**
   * Returning null for every episode gives all rows one content type.
   */
  override fun invoke(episode: Episode?) = null
}
