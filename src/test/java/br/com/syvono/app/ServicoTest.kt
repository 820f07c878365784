/*
 * Tests of the foreground service's lifecycle, as the bridge and the screen drive it. They cover
 * starting on the first state report, updating the notification in place while running, the stop
 * and restart rules, and the wake alarm armed with the service. iniciado takes the system's part
 * by creating and starting the service the app requested.
 */
package br.com.syvono.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ServicoTest : Base() {

    /** Plays Android: the service that the app asked to start is created and started. */
    private fun iniciado(): ServiceController<BoaFoneServico> {
        val pedido = shadowOf(app).nextStartedService
        assertEquals(BoaFoneServico::class.java.name, pedido.component!!.className)
        // Creates the service from the recorded intent, so onStartCommand reads its title and text
        // extras.
        return Robolectric.buildService(BoaFoneServico::class.java, pedido).create().startCommand(0, 1)
    }

    private fun texto(n: Notification?) = n!!.extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun estadoIniciaAtualizaEDesligarParaOServico() {
        val tela = abrir().get()
        val ponte = pagina()
        ponte.estado(true, "Ramal 201")
        ocioso()
        val servico = iniciado()
        assertTrue(BoaFoneServico.rodando)
        assertEquals(Notificacoes.ID_SERVICO, shadowOf(servico.get()).lastForegroundNotificationId)
        // The registered state becomes this notification text, shown under the fixed service id.
        assertEquals("Ramal 201 · pronto para receber ligações", texto(shadowOf(servico.get()).lastForegroundNotification))
        // Registered: notification permission is asked for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(tela).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With rodando true, a new state only rewrites the existing notification; no second start
        // is requested.
        ponte.estado(false, "Ramal 201")
        ocioso()
        assertNull(shadowOf(app).nextStartedService)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Conectando o ramal…", texto(nm.getNotification(Notificacoes.ID_SERVICO)))

        ponte.desligar()
        ocioso()
        assertEquals(BoaFoneServico::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        servico.destroy()
        assertFalse(BoaFoneServico.rodando)
        // After desligar and destroy, religarServico has nothing to restart.
        ponte.religarServico()
        ocioso()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun religarEVoltarATelaReiniciamComOUltimoTexto() {
        val controle = abrir()
        val ponte = pagina()
        ponte.estado(true, "Ramal 201")
        ocioso()
        // When destroyed without desligar, the service comes back on religarServico with the last
        // text.
        iniciado().destroy()
        ponte.religarServico()
        ocioso()
        assertEquals("Ramal 201 · pronto para receber ligações", texto(shadowOf(iniciado().get()).lastForegroundNotification))

        // Fakes a dead service: resuming the screen restarts it. The second resume finds rodando
        // true and starts nothing.
        BoaFoneServico.rodando = false
        controle.pause().resume()
        assertEquals("Ramal 201 · pronto para receber ligações", texto(shadowOf(iniciado().get()).lastForegroundNotification))
        controle.pause().resume()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun alarmeAcordaAPaginaEArmaDeNovo() {
        abrir()
        val servico = Robolectric.buildService(BoaFoneServico::class.java, Intent()).create()
        val alarmes = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Creating the service armed exactly one alarm, allowed while idle; taking it leaves the
        // queue empty.
        val alarme = alarmes.nextScheduledAlarm!!
        assertTrue(alarme.allowWhileIdle)
        assertNull(alarmes.peekNextScheduledAlarm())

        // Firing the alarm runs Despertador.onReceive: it stamps the time, posts 'acordar' and
        // sets a new alarm, because rodando is true.
        alarme.operation!!.send()
        ocioso()
        assertTrue(Despertador.ultimoAlarme > 0)
        assertTrue(ultimoJs()!!.contains("'acordar'"))
        assertTrue(alarmes.peekNextScheduledAlarm() != null)

        servico.destroy()
        // onDestroy cancels with an equal PendingIntent, which removes the re-armed alarm.
        assertNull(alarmes.peekNextScheduledAlarm())
    }
}
