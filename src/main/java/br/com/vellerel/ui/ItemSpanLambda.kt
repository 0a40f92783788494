/*
 * Adapts a per-item span function to a lazy grid's index-based span callback, passing the span
 * scope through unchanged.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
            scope: LazyGridItemSpanScope,
            index: Int,
        ): GridItemSpan = span(scope, items[index])
}
