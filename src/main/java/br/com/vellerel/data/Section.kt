package br.com.vellerel.data

/** Categorias e itens de uma seção. */
data class Section(val categories: List<Category>, val items: List<Item>)
