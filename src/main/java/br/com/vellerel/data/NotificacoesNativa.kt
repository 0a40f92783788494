package br.com.vellerel.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import br.com.vellerel.MainActivity
import br.com.vellerel.R
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Motor de notificações de novidades das séries.
 *
 * Mecanismo principal (roda sempre, mesmo sem Firebase):
 *  - [iniciarVerificadorPeriodico] checa de tempos em tempos se alguma série das suas
 *    "Novidades" recebeu item com data de adição MAIOR que a do seu último push — e mostra
 *    uma notificação local.
 *
 * Mecanismo extra (opcional): se o Firebase estiver presente no app, registra um token FCM
 * no servidor. Se o Firebase não existir, ele nunca é tocado e o registro usa um id do aparelho.
 */
object NotificacoesNativa {

    const val CANAL_NOVIDADES = "novidades_nativa"

    /**
     * SupervisorJob keeps one failed registration or check from cancelling the other jobs in this
     * scope; IO suits the network and preferences work.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var jobVerificador: Job? = null

    /** Cria o canal de notificação (idempotente). */
    fun inicializarCanal(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        val canal = NotificationChannel(
            CANAL_NOVIDADES,
            "Novidades e Novos Episódios",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisos quando saírem novos episódios das séries que você acompanha no Nativa Play."
        }
        nm.createNotificationChannel(canal)
    }

    /**
     * Registra o aparelho no servidor (token FCM se disponível, senão id do aparelho).
     * Sem Firebase o token vira "nativa-android-<id>".
     */
    fun registrarAparelho(context: Context, tokenSessao: String?) {
        inicializarCanal(context)
        val app = context.applicationContext
        escopo.launch {
            val token = obterTokenFcmOuDispositivo(app)
            NativaApi.registrarTokenNotificacao(tokenSessao, token)
        }
    }

    /**
     * Tenta pegar o token do FCM via reflexão (sem dependência de compilação): só funciona se o
     * Firebase estiver no app. Sem Firebase, usa o token já salvo ou gera um id por aparelho
     * ("nativa-android-<id>").
     */
    private fun obterTokenFcmOuDispositivo(context: Context): String {
        val prefs = context.getSharedPreferences("nativa_notificacoes", Context.MODE_PRIVATE)
        return try {
            // Each lookup throws when Firebase classes are absent, and the catch below then falls
            // back to the saved or generated token.
            val fmClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
            val fm = fmClass.getMethod("getInstance").invoke(null)
            val taskTokenOb = fmClass.getMethod("getToken").invoke(fm)
            val tasksClass = Class.forName("com.google.android.gms.tasks.Tasks")
            // Tasks.await blocks this IO thread until the token task finishes.
            val tokenObj = tasksClass.getMethod("await", Class.forName("com.google.android.gms.tasks.Task"))
                .invoke(null, taskTokenOb)
            val token = (tokenObj as? String)?.takeIf { it.isNotBlank() }
            if (token != null) {
                prefs.edit().putString("push_token", token).apply()
                token
            } else {
                // A blank FCM token keeps the last saved token so the server id does not change on
                // every call.
                prefs.getString("push_token", null)?.takeIf { it.isNotBlank() }
                    ?: geraID(context, prefs)
            }
        } catch (_: Throwable) {
            prefs.getString("push_token", null)?.takeIf { it.isNotBlank() }
                ?: geraID(context, prefs)
        }
    }

    private fun geraID(context: Context, prefs: android.content.SharedPreferences): String {
        val android_id = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Throwable) { null } ?: ""
        // A random UUID is used only when ANDROID_ID is unavailable; it is saved, so later calls
        // reuse it through push_token.
        val id = android_id.ifBlank { UUID.randomUUID().toString() }
        val token = "nativa-android-$id"
        prefs.edit().putString("push_token", token).apply()
        return token
    }

    /**
     * Passa a rodar um loop em segundo plano que checa, a cada 15 minutos, se alguma
     * série das suas "Novidades" recebeu item novo (added > último push).
     * Idempotente: chamar de novo cancela o loop anterior e o reinicia.
     */
    fun iniciarVerificadorPeriodico(
        context: Context,
        obterCatalogo: () -> Catalog?
    ) {
        inicializarCanal(context)
        val app = context.applicationContext
        // Cancelling before relaunching ensures only one loop runs per process.
        jobVerificador?.cancel()
        jobVerificador = escopo.launch {
            // Atraso inicial antes da primeira verificação.
            delay(8_000)
            while (isActive) {
                verificarNovosEpisodios(app, obterCatalogo())
                // 15 * 60_000 ms = 900_000 ms, so there are 15 minutes between rounds.
                delay(15 * 60_000L)
            }
        }
    }

    /**
     * Uma rodada de verificação: novidades favoritadas (do servidor) + novidades da
     * biblioteca local. Para cada série com um lançamento maior do que o último push já
     * mandado, dispara notificação e guarda a nova marca do último push.
     */
    suspend fun verificarNovosEpisodios(context: Context, catalog: Catalog?) {
        val token = Library.tokenSessao
        val favoritas: List<AvisoSerie> = if (!token.isNullOrBlank()) {
            // A failed server call yields no favourites, so the round still runs on local
            // novelties.
            try { listarAvisosSerie(Library.perfilAtivo?.id, token) } catch (_: Throwable) { emptyList() }
        } else emptyList()

        // + as novidades locais da biblioteca, sem repetir séries.
        val locais = Library.novidades(catalog)
        // distinctBy keeps the first occurrence, so a server entry wins over a local one for the
        // same key.
        val todos = (favoritas + locais).distinctBy { it.item.key }

        val prefs = context.getSharedPreferences("nativa_notificacoes", Context.MODE_PRIVATE)
        // With a null catalog the map is empty and every notice uses its own item.
        val seriesPorKey = catalog?.series?.items?.associateBy { it.key }.orEmpty()
        for (aviso in todos) {
            // Prefere o item atual do catálogo; senão usa o do aviso.
            val item = seriesPorKey[aviso.item.key] ?: aviso.item
            // `temNovo` (episódios novos no ar) cria um marco artificial (visto + 1), comparado
            // com o último push já mandado.
            val fim = maxOf(item.added, if (aviso.temNovo) aviso.visto + 1 else 0L)
            // Precisa de item "maior que o último visto" (Novidades base) OU série com episódios novos.
            if (!((item.added > 0L && item.added > aviso.visto) || aviso.temNovo)) continue

            // One stored mark per series key, in seconds like `added`; -1 means never notify this
            // series.
            val chaveUltimo = "notif_${aviso.item.key}"
            val jaNotificado = prefs.getLong(chaveUltimo, 0L)
            // Notifies only when the milestone passes the stored mark. For example, with added 0,
            // temNovo and visto 100, fim is 101, which fires once and then stays at or below the
            // mark.
            if (fim > jaNotificado && jaNotificado != -1L) {
                // The mark is written before showing, so a failed notify is not retried each
                // round; when fim is 0 the current epoch second is stored instead.
                prefs.edit().putLong(chaveUltimo, if (fim > 0L) fim else System.currentTimeMillis() / 1000).apply()
                mostrarNotificacao(
                    context,
                    idNotificacao = aviso.item.key.hashCode(),
                    titulo = "Novo episódio disponível!",
                    mensagem = "${item.name} recebeu novos episódios no Nativa Play. Toque para assistir!"
                )
            }
        }
    }

    /**
     * Mostra uma notificação local. Só exibe se a permissão POST_NOTIFICATIONS estiver
     * concedida (Android 13+). Toque na notificação abre a [MainActivity].
     */
    fun mostrarNotificacao(context: Context, idNotificacao: Int, titulo: String, mensagem: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            if (perm != PackageManager.PERMISSION_GRANTED) return
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using the notification id as requestCode keeps one PendingIntent per series instead of
        // FLAG_UPDATE_CURRENT overwriting a shared one.
        val pending = PendingIntent.getActivity(
            context, idNotificacao, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(context, CANAL_NOVIDADES)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(titulo)
            .setContentText(mensagem)
            .setStyle(NotificationCompat.BigTextStyle().bigText(mensagem))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // The permission can change between the check above and this call, so a failure here is
        // dropped silently.
        try {
            NotificationManagerCompat.from(context).notify(idNotificacao, notif)
        } catch (_: Throwable) { /* permissão revogada em runtime, etc. */ }
    }
}
