/*
 * Describes the app's screen states, where Ready carries a catalog and Error carries a message.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Catalog

sealed interface UiState {
  data object Loading : UiState
  data object Login : UiState
  data class Ready(val catalog: Catalog) : UiState
  data class Error(val message: String) : UiState
}
