/*
 * Robolectric tests of an incoming call as the bridge reports it: ringing, vibration, the call
 * notification, the decline action and the audio modes during a call. Each test opens the screen
 * and loads the official page to get the Ponte. Before checking, each test drains the main looper
 * with ocioso, because page commands are posted there.
 */
package br.com.syvono.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChamadaTest : Base() {

    private val notificacoes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val vibrando get() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating

    @Test
    fun chamadaTocaVibraENotificaSoComATelaEscondida() {
        val tela = abrir()
        val ponte = pagina()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the screen resumed, the call rings and vibrates but posts no notification.
        ponte.chamadaRecebida("201")
        ocioso()
        assertTrue(Casca.tocando)
        assertTrue(vibrando)
        assertTrue(notificacoes.isEmpty())

        ponte.chamadaTerminou()
        // Pausing hides the screen, so the same call now also posts the notice.
        tela.pause()
        ponte.chamadaRecebida("201")
        ocioso()
        val aviso = notificacoes.single()
        // The notice lists decline before answer, and its text is the extension.
        assertEquals(listOf("Recusar", "Atender"), aviso.actions.map { it.title })
        assertEquals("201", aviso.extras.getString(android.app.Notification.EXTRA_TEXT))
    }

    @Test
    fun recusarDaNotificacaoParaOToqueETiraOAviso() {
        abrir().pause()
        val ponte = pagina()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ponte.chamadaRecebida("201")
        ocioso()
        // Firing the decline action has the effects of AcaoChamadaReceiver.onReceive: the ring
        // stops, the notice is removed and 'recusar' reaches the page.
        notificacoes.single().actions.single { it.title == "Recusar" }.actionIntent.send()
        ocioso()
        assertFalse(Casca.tocando)
        assertFalse(vibrando)
        assertTrue(notificacoes.isEmpty())
        assertTrue(ultimoJs()!!.contains("'recusar'"))
    }

    @Test
    fun emChamadaAltoFalanteETerminoMudamOAudio() {
        abrir()
        val ponte = pagina()
        val audio = app.getSystemService(AudioManager::class.java)!!
        ponte.chamadaRecebida("201")
        ponte.emChamada(true)
        ocioso()
        assertFalse(Casca.tocando)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        ponte.altoFalante(true)
        ocioso()
        @Suppress("DEPRECATION") assertTrue(audio.isSpeakerphoneOn)
        ponte.altoFalante(false)
        ocioso()
        @Suppress("DEPRECATION") assertFalse(audio.isSpeakerphoneOn)
        // If the speaker is still on when the call ends, it is turned off, because ending resets
        // both the mode and the speaker.
        ponte.altoFalante(true)
        ponte.chamadaTerminou()
        ocioso()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        @Suppress("DEPRECATION") assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    fun semPermissaoDeNotificarNaoHaAvisoDeChamada() {
        abrir().pause()
        // Without POST_NOTIFICATIONS granted, the phone still rings while the screen is hidden;
        // only the notice is skipped.
        pagina().chamadaRecebida("201")
        ocioso()
        assertTrue(Casca.tocando)
        assertTrue(notificacoes.isEmpty())
    }
}
