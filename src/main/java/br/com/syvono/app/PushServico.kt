package br.com.syvono.app

import android.content.Context
import android.os.PowerManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Recebe o aviso de CHAMADA pelo Firebase Cloud Messaging e acorda o
 * serviço e a página para atendê-la.
 */
class PushServico : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        salvarToken(applicationContext, token)
        Casca.comando("push") // avisa a página do token novo
    }

    override fun onMessageReceived(m: RemoteMessage) {
        val cid = m.data["cid"] ?: return
        val ext = m.data["ext"] ?: return
        val ts = m.data["ts"]?.toLongOrNull() ?: return
        // Any missing or malformed field drops the message. The type must be "call", cid 8–64
        // chars of [A-Za-z0-9_-], and ext exactly three digits.
        if (m.data["t"] != "call" || !CID.matches(cid) || !EXT.matches(ext)) return
        // janela anti-replay: validade do push + tolerância de relógio
        val idade = System.currentTimeMillis() / 1000 - ts
        if (idade > TTL_S + FOLGA_RELOGIO_S || idade < -FOLGA_RELOGIO_S) return
        // Messages can arrive concurrently. Insertion order lets the oldest of more than 50 call
        // ids be dropped first, and a repeated cid returns here.
        synchronized(vistos) {
            if (!vistos.add(cid)) return
            if (vistos.size > 50) vistos.remove(vistos.first())
        }
        ultimoPush = System.currentTimeMillis()

        val app = applicationContext
        runCatching {
            val pm = app.getSystemService(PowerManager::class.java)
            // mantém a CPU acordada enquanto a chamada é preparada
            pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "boafone:push")
                ?.apply { setReferenceCounted(false) }?.acquire(WAKE_MS)
        }
        Casca.principal.post {
            // serviço em primeiro plano para manter o processo vivo
            BoaFoneServico.atualizar(app, "Boa Fone", Casca.textoServico ?: "Chamada chegando…")
            // Read before garantirWeb, so it reflects whether a page existed beforehand.
            val primeira = Casca.web == null
            Casca.garantirWeb(app)
            if (!primeira) Casca.comando("acordar") // página já existia: só manda acordar
        }
    }

    companion object {
        private const val PREFS = "boafone_push"
        // validade do push, em segundos
        private const val TTL_S = 30L
        // folga para relógios fora de sincronia, em segundos
        private const val FOLGA_RELOGIO_S = 30L
        private const val WAKE_MS = 20_000L
        /** epoch (ms) do último push de chamada aceito; lido pelo diagnóstico */
        @Volatile
        var ultimoPush: Long = 0L
        private val CID = Regex("[A-Za-z0-9_-]{8,64}")
        private val EXT = Regex("\\d{3}")
        private val vistos = LinkedHashSet<String>() // ids de chamada já vistos, contra duplicatas

        fun salvarToken(ctx: Context, t: String) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", t).apply()
        }
        fun token(ctx: Context): String =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "") ?: ""
    }
}
