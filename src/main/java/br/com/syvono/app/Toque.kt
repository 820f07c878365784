package br.com.syvono.app

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

/**
 * Toque de chamada: o toque padrão do celular, no canal de toque, com
 * vibração em loop como reforço. Toca até parar() ser chamado.
 */
object Toque {
    private var toque: Ringtone? = null
    private var vibrador: Vibrator? = null

    fun tocar(ctx: Context) {
        // A second call while ringing is ignored, so the running Ringtone is never replaced and
        // lost.
        if (Casca.tocando) return
        Casca.tocando = true

        // toque de chamada padrão do celular
        val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
            ?: Settings.System.DEFAULT_RINGTONE_URI
        toque = RingtoneManager.getRingtone(ctx, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // The looping setter exists only from API 28. Older devices play the tone once while
            // vibration keeps repeating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true // API 28+
            // A playback failure is ignored so vibration still starts.
            runCatching { play() }
        }

        // vibração em loop como reforço
        vibrador = (ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.also { v ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Off 0, on 700, off 300, on 700, off 1500 ms. Repeat index 0 loops the full 3.2 s
                // cycle.
                v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 700, 300, 700, 1500), 0))
            } else {
                @Suppress("DEPRECATION") v.vibrate(longArrayOf(0, 700, 300, 700, 1500), 0)
            }
        }
    }

    fun parar() {
        // Works when nothing is playing. The fields are null and only the flag is reset.
        runCatching { toque?.stop() }
        toque = null
        vibrador?.cancel(); vibrador = null
        Casca.tocando = false
    }
}
