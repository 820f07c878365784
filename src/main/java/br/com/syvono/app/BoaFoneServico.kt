package br.com.syvono.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Serviço em primeiro plano que mantém o processo e o ramal vivos, com a notificação fixa
 * Notificacoes.ID_SERVICO. Enquanto roda, o Despertador acorda a página de tempos em tempos.
 */
class BoaFoneServico : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        rodando = true
        Despertador.armar(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val aviso = Notificacoes.servico(
            this,
            intent?.getStringExtra(EXTRA_TITULO) ?: "Boa Fone",
            intent?.getStringExtra(EXTRA_TEXTO) ?: ""
        )
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(Notificacoes.ID_SERVICO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        else startForeground(Notificacoes.ID_SERVICO, aviso)
        return START_STICKY
    }

    override fun onDestroy() {
        Despertador.desarmar(this)
        rodando = false
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TITULO = "titulo"
        private const val EXTRA_TEXTO = "texto"

        /** Verdadeiro do início do serviço até ele ser destruído. */
        @Volatile var rodando = false

        /** Inicia o serviço com a notificação, ou só troca o texto dela se ele já roda. */
        fun atualizar(ctx: Context, titulo: String, texto: String) {
            if (rodando) Notificacoes.atualizarServico(ctx, titulo, texto)
            else ContextCompat.startForegroundService(ctx, Intent(ctx, BoaFoneServico::class.java)
                .putExtra(EXTRA_TITULO, titulo).putExtra(EXTRA_TEXTO, texto))
        }

        fun parar(ctx: Context) {
            ctx.stopService(Intent(ctx, BoaFoneServico::class.java))
        }
    }
}
