/*
 * Tests of the page bridge itself. They cover the theme call repainting the root and the system
 * bars, and the diagnostic JSON and push token built from live state. They also cover the settings
 * screens the bridge opens, and its refusal to act once a page from another origin has started.
 */
package br.com.syvono.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.provider.Settings
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class PonteTest : Base() {

    @Test
    fun temaMudaFundoEBarrasEPlataformaSeApresenta() {
        val tela = abrir().get()
        val ponte = pagina()
        // The page reads the platform string android-2.
        assertEquals("android-2", ponte.plataforma())
        val raiz = Casca.web!!.parent as android.view.View
        val barras = WindowCompat.getInsetsController(tela.window, raiz)
        assertFalse(barras.isAppearanceLightStatusBars)

        ponte.tema(false)
        // A false theme flag paints the root with this color and turns on the light appearance of
        // both bars. Passing true switches both back.
        assertEquals(0xFFF8FAFF.toInt(), (raiz.background as ColorDrawable).color)
        assertTrue(barras.isAppearanceLightStatusBars)
        assertTrue(barras.isAppearanceLightNavigationBars)
        ponte.tema(true)
        assertEquals(0xFF07132F.toInt(), (raiz.background as ColorDrawable).color)
        assertFalse(barras.isAppearanceLightNavigationBars)
    }

    @Test
    fun diagnosticoEPushTokenLeemOEstadoReal() {
        abrir()
        val ponte = pagina()
        assertEquals("", ponte.pushToken())
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        // Wi-Fi is already set, but rede still holds the reset value, because only Despertador
        // refreshes it. ultimoAlarme is 0, so it shows as null, and without a token push is false.
        assertEquals(
            """{"servico":false,"notificacoes":false,"telaCheia":false,"bateria":true,"rede":"sem rede","ultimoAlarme":null,"push":false,"ultimoPush":null}""",
            ponte.diagnostico())

        // Creating the service sets rodando and arms Despertador, whose network read now yields
        // wifi.
        Robolectric.buildService(BoaFoneServico::class.java).create()
        Despertador.ultimoAlarme = 1_700_000_000_000
        // The double quote in the saved token does not reach the JSON: pushToken returns token:1.
        PushServico.salvarToken(app, "tok\"en:1")
        PushServico.ultimoPush = 1_700_000_000_500
        assertTrue(ponte.bateriaLiberada())
        assertEquals(
            """{"servico":true,"notificacoes":false,"telaCheia":false,"bateria":true,"rede":"wifi","ultimoAlarme":1700000000000,"push":true,"ultimoPush":1700000000500}""",
            ponte.diagnostico())
        assertEquals("""{"t":"token:1","p":"firebase-project-id"}""", ponte.pushToken())
    }

    @Test
    fun pedidosAbremAsTelasDeAjuste() {
        abrir()
        val ponte = pagina()
        ponte.pedirBateria()
        ponte.pedirTelaCheia()
        ponte.pedirNotificacoes()
        ocioso()
        // nextStartedActivity hands out the newest start first, so the list is reversed to match
        // call order: battery, full screen, notifications.
        val abertas = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Settings.ACTION_APP_NOTIFICATION_SETTINGS), abertas.map { it.action }.reversed())
        // The battery request names the app with a package: URI; the notification settings name it
        // with EXTRA_APP_PACKAGE.
        assertEquals("package:br.com.syvono.app", abertas.last().dataString)
        assertEquals(app.packageName, abertas.first().getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun deOutraOrigemAPonteNaoFazNada() {
        abrir()
        pagina()
        // This is the same bridge object, but onPageStarted with a foreign host clears origemOk,
        // so none of the calls below may change state.
        val ponte = pagina("https://outro.example/")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ponte.estado(true, "Ramal 201")
        ponte.chamadaRecebida("201")
        ponte.tema(false)
        ponte.pedirBateria()
        PushServico.salvarToken(app, "token")
        // Even with a token saved, pushToken answers empty to another origin.
        assertEquals("", ponte.pushToken())
        ocioso()
        assertNull(Casca.textoServico)
        assertFalse(Casca.tocando)
        assertTrue(Casca.temaEscuro)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
