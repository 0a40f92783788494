package br.com.vellerel

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import br.com.vellerel.data.NotificacoesNativa

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity is started; the result is ignored, so
     * a refusal leaves notifications off without further prompts here.
     */
    private val pedirPermissaoNotificacao = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // The channel is created before any notification can be posted.
        NotificacoesNativa.inicializarCanal(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant it at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // A failure to launch the request is swallowed so the screen still loads.
            runCatching {
                pedirPermissaoNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        setContent {
            NativaTheme {
                NativaApp()
            }
        }
    }
}
