/*
 * Builds and posts the app's two notifications: an ongoing low-importance one for the service and
 * a high-importance call alert, each on its own channel. canais creates both channels before every
 * build. Taps reopen MainActivity through abrirApp, and the answer action carries the extra that
 * MainActivity.tratar turns into a command. Refusing is sent by broadcast to AcaoChamadaReceiver.
 * Posting is skipped when notification permission is missing on API 33 and later.
 */
package br.com.syvono.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Notificações do aplicativo: o aviso fixo do serviço e o aviso de chamada recebida,
 * com a criação dos canais num só lugar.
 */
object Notificacoes {
    /**
     * Public, unlike ID_CHAMADA; atualizarServico replaces whatever is posted under this id.
     */
    const val ID_SERVICO = 7200
    private const val ID_CHAMADA = 7201
    private const val CANAL_SERVICO = "boafone_servico"
    /**
     * Once a channel exists, its sound and importance ignore later createNotificationChannel
     * calls, so other settings need another id.
     */
    private const val CANAL_CHAMADA = "boafone_chamada_v2"

    fun canais(ctx: Context) {
        // Channels exist only from API 26; on earlier versions the builders' priority takes their
        // place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CANAL_SERVICO, "Boa Fone conectado", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Mantém o seu ramal pronto para receber ligações"
            setShowBadge(false)
        })
        nm.createNotificationChannel(NotificationChannel(
            CANAL_CHAMADA, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisa quando alguém liga para o seu ramal"
            // Canal silencioso: sem som nem vibração do sistema.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
    }

    /**
     * codigo is the PendingIntent request code. Intents differing only in extras match, so with
     * one code FLAG_UPDATE_CURRENT would overwrite one's extras with the other's; codes 1, 2 and 4
     * keep them apart.
     */
    private fun abrirApp(ctx: Context, acao: String?, codigo: Int): PendingIntent {
        val tela = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (acao != null) tela.putExtra(MainActivity.EXTRA_ACAO, acao)
        return PendingIntent.getActivity(
            ctx, codigo, tela,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Below API 33 there is no runtime notification permission, so posting is always allowed.
     */
    private fun podeNotificar(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun servico(ctx: Context, titulo: String, texto: String): Notification {
        canais(ctx)
        return NotificationCompat.Builder(ctx, CANAL_SERVICO)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(abrirApp(ctx, null, 1))
            .build()
    }

    fun atualizarServico(ctx: Context, titulo: String, texto: String) {
        if (!podeNotificar(ctx)) return
        NotificationManagerCompat.from(ctx).notify(ID_SERVICO, servico(ctx, titulo, texto))
    }

    fun chamada(ctx: Context, quem: String) {
        canais(ctx)
        if (!podeNotificar(ctx)) return
        val recusar = PendingIntent.getBroadcast(
            ctx, 3,
            Intent(ctx, AcaoChamadaReceiver::class.java).setAction(AcaoChamadaReceiver.ACAO_RECUSAR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val abrir = abrirApp(ctx, null, 2)
        val notificacao = NotificationCompat.Builder(ctx, CANAL_CHAMADA)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle("Boa Fone · chamada recebida")
            .setContentText(quem.ifBlank { "Número privado" })
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            // Visível por inteiro também na tela bloqueada.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(abrir)
            .setFullScreenIntent(abrir, true)
            .addAction(0, "Recusar", recusar)
            .addAction(0, "Atender", abrirApp(ctx, "atender", 4))
            .build()
        // A fixed id means a new call replaces the previous alert, and esconderChamada removes it
        // by the same id.
        NotificationManagerCompat.from(ctx).notify(ID_CHAMADA, notificacao)
    }

    fun esconderChamada(ctx: Context) =
        NotificationManagerCompat.from(ctx).cancel(ID_CHAMADA)
}
