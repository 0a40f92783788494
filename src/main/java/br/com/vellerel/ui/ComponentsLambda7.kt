package br.com.vellerel.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Restarts the media card composition with the captured arguments.
class ComponentsLambda7(private val label: String, private val subtitle: String?, private val selected: Boolean, private val onClick: () -> Unit, private val modifier: androidx.compose.ui.Modifier, private val width: Dp, private val enabled: Boolean, private val weight: Float, private val plot: String?, private val tag: String?, private val id: Long, private val action: (() -> Unit)?, private val flags: Int, private val flags1: Int, private val flags2: Int) : Function2<Composer?, Int, Unit> {
  /**
   * Compose calls this with the composer and a changed mask when the card must recompose; the
   * three flag ints are passed back unchanged so the restarted call sees the same defaults.
   */
  override fun invoke(composer: Composer?, changed: Int) {
    componentsLambda(label, subtitle, selected, onClick, modifier, width, enabled, weight, plot, tag, id, action, flags, flags1, flags2, composer, changed)
  }
}
