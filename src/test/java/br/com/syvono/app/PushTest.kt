/*
 * Tests of the FCM entry point: a new token is stored and announced to the page, a call push
 * starts the service and creates or wakes the page, and invalid or repeated call pushes do
 * nothing. Each use of push creates a fresh PushServico.
 */
package br.com.syvono.app

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : Base() {

    /** Plays FCM: the service that Robolectric created receives what FCM would hand it. */
    private val push get() = Robolectric.buildService(PushServico::class.java).create().get()

    /**
     * Builds a call push with t=call. ts is in seconds and accepts any value, so malformed
     * timestamps can be sent.
     */
    private fun chamada(cid: String, ts: Any = System.currentTimeMillis() / 1000, ext: String = "201") =
        RemoteMessage.Builder("boafone@fcm").addData("t", "call").addData("cid", cid)
            .addData("ext", ext).addData("ts", ts.toString()).build()

    @Test
    fun tokenNovoFicaGuardadoEAvisaAPagina() {
        assertEquals(BuildConfig.FB_PROJECT_ID, FirebaseApp.getInstance().options.projectId)
        abrir()
        val ponte = pagina()
        push.onNewToken("abc:123")
        ocioso()
        assertTrue(ultimoJs()!!.contains("'push'"))
        assertEquals("""{"t":"abc:123","p":"firebase-project-id"}""", ponte.pushToken())
    }

    @Test
    fun pushDeChamadaIniciaOServicoECriaOuAcordaAPagina() {
        push.onMessageReceived(chamada("chamada-0001"))
        ocioso()
        assertNotNull(Casca.web)
        assertEquals(BoaFoneServico::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(PushServico.ultimoPush > 0)
        // With no WebView yet, the push creates one and loads the page, so no script runs.
        assertNull(ultimoJs())

        // A second push with a new cid finds the WebView and sends 'acordar' instead.
        push.onMessageReceived(chamada("chamada-0002"))
        ocioso()
        assertTrue(ultimoJs()!!.contains("'acordar'"))
    }

    @Test
    fun pushRepetidoForaDaJanelaOuMalFormadoEDescartado() {
        push.onMessageReceived(chamada("chamada-0003"))
        ocioso()
        shadowOf(app).clearStartedServices()
        // With the WebView dropped, any push accepted below would show up as a new WebView.
        Casca.web = null
        val agora = System.currentTimeMillis() / 1000
        // Refused in turn: the cid already seen, a ts 61 s old, a ts 31 s ahead, cid curta,
        // extension 20, a non-numeric ts, and a t other than call.
        for (m in listOf(
            chamada("chamada-0003"),
            chamada("chamada-0004", agora - 61),
            chamada("chamada-0005", agora + 31),
            chamada("curta"),
            chamada("chamada-0006", ext = "20"),
            chamada("chamada-0007", "ontem"),
            RemoteMessage.Builder("boafone@fcm").addData("t", "msg").addData("cid", "chamada-0008")
                .addData("ext", "201").addData("ts", agora.toString()).build(),
        )) push.onMessageReceived(m)
        ocioso()
        assertNull(Casca.web)
        assertNull(shadowOf(app).nextStartedService)
    }
}
