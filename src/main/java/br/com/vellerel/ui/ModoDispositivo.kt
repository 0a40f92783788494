package br.com.vellerel.ui

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * Lê o contexto e a configuração atuais e monta as informações de modo e tamanho
 * de tela deste aparelho.
 */
@Composable
fun lembrarModoDispositivo(): InfoDispositivo {
    // Configuration is read each call, so rotation or resize updates the size fields.
    val ctx = LocalContext.current
    val conf = LocalConfiguration.current

    // Keyed on ctx so the TV check reruns only when the context changes, not on every
    // recomposition.
    val ehTv = remember(ctx) { ehModoTv(ctx) }
    // Fora do modo TV: verdadeiro com a tela em pé (retrato ou altura maior que largura).
    val ehRetrato = !ehTv && (
        conf.orientation == Configuration.ORIENTATION_PORTRAIT ||
            conf.screenHeightDp > conf.screenWidthDp
        )

    return InfoDispositivo(ehTv = ehTv, ehRetrato = ehRetrato, larguraDp = conf.screenWidthDp, alturaDp = conf.screenHeightDp)
}

/**
 * Diz se o aparelho deve ser tratado como TV.
 */
fun ehModoTv(@Suppress("UNUSED_PARAMETER") context: Context): Boolean {
    // The parameter is kept in the signature even though the result ignores it.
    return true // sempre modo TV
}
