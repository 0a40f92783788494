/*
 * Draws one home tab's label as titleMedium text with 14dp horizontal and 8dp vertical padding.
 * Because the instance is invoked with a RowScope, it can serve as a tab's row content.
 */
package br.com.vellerel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

internal class NavBarTabLabel(private val tab: HomeTab) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            tab.label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
