/*
 * Handles the call notification's decline action and ignores any other action: it calls
 * Toque.parar, hides the call notice and sends the "recusar" command to the page.
 */
package br.com.syvono.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Ação "Recusar" da notificação de chamada. */
class AcaoChamadaReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ACAO_RECUSAR) return
        Toque.parar()
        Notificacoes.esconderChamada(ctx)
        Casca.comando("recusar")
    }

    companion object {
        const val ACAO_RECUSAR = "br.com.syvono.app.RECUSAR"
    }
}
