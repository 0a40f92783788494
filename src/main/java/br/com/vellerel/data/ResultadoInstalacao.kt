package br.com.vellerel.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Recebe o resultado da instalação e, se o sistema pedir confirmação do
 * usuário, abre a tela de confirmação.
 */
class ResultadoInstalacao : BroadcastReceiver() {
    /**
     * -999 is the default when no status extra is present, so it never matches pending user
     * action.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the typed getParcelableExtra is used; older versions fall back to the
            // deprecated untyped call.
            val confirmacao = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // The receiver has no activity task, so NEW_TASK is required to start the confirmation
            // screen.
            confirmacao?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }
}
