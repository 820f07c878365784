/*
 * Switches AudioManager between call states: communication mode during a call, then normal mode
 * with the speaker off, and the speaker toggle in between. Each call fetches the system service
 * again from the given Context.
 */
package br.com.syvono.app

import android.content.Context
import android.media.AudioManager

/** Modo de áudio da ligação: em chamada, normal e alto-falante. */
object Audio {
    private fun gerente(ctx: Context) = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun chamada(ctx: Context) {
        gerente(ctx).mode = AudioManager.MODE_IN_COMMUNICATION
    }

    @Suppress("DEPRECATION")
    fun normal(ctx: Context) {
        gerente(ctx).apply {
            mode = AudioManager.MODE_NORMAL
            isSpeakerphoneOn = false
        }
    }

    @Suppress("DEPRECATION")
    fun altoFalante(ctx: Context, ligado: Boolean) {
        gerente(ctx).isSpeakerphoneOn = ligado
    }
}
