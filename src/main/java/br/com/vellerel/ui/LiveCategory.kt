/*
 * Groups live items under a category id and display name.
 */
package br.com.vellerel.ui

import br.com.vellerel.data.Item

internal data class LiveCategory(val id: String, val name: String, val items: List<Item>)
