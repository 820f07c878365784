package br.com.syvono.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock

/**
 * Mantém a linha acordada enquanto o serviço roda: um alarme, permitido com o aparelho ocioso,
 * acorda a página a cada poucos minutos e se arma de novo. Também diz em que rede o aparelho está.
 */
class Despertador : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACAO) return
        ultimoAlarme = System.currentTimeMillis()
        lerRede(ctx)
        Casca.comando("acordar")
        if (BoaFoneServico.rodando) agendar(ctx)
    }

    companion object {
        private const val ACAO = "br.com.syvono.app.DESPERTAR"
        private const val INTERVALO_MS = 5 * 60_000L

        /** Nome curto da rede: wifi, dados móveis, cabo, outra ou sem rede. */
        @Volatile var rede = "sem rede"
        /** Epoch (ms) do último alarme; 0 antes do primeiro. */
        @Volatile var ultimoAlarme = 0L

        fun armar(ctx: Context) {
            lerRede(ctx)
            agendar(ctx)
        }

        fun desarmar(ctx: Context) {
            ctx.getSystemService(AlarmManager::class.java)?.cancel(alarme(ctx))
        }

        private fun alarme(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, 5, Intent(ctx, Despertador::class.java).setAction(ACAO),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        private fun agendar(ctx: Context) {
            ctx.getSystemService(AlarmManager::class.java)?.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVALO_MS,
                alarme(ctx)
            )
        }

        private fun lerRede(ctx: Context) {
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
            rede = when {
                caps == null -> "sem rede"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "dados móveis"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "cabo"
                else -> "outra"
            }
        }
    }
}
