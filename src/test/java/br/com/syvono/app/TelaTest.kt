/*
 * Tests of the activity around the shared WebView. They cover reusing one WebView across
 * activities and edge-to-edge padding. They also cover microphone permission for the page, the
 * file chooser, back navigation and the answer action from the call notice.
 */
package br.com.syvono.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ProvedorWebView
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TelaTest : Base() {

    @Test
    fun abreAPaginaOficialESegundaTelaTomaAMesmaWebView() {
        val controle = abrir()
        val primeira = controle.get()
        val web = Casca.web!!
        assertEquals(Casca.PAGINA, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface(Casca.NOME_PONTE) is Ponte)
        assertSame(primeira.window.decorView, web.rootView)
        assertEquals("Boa Fone", primeira.title)

        // A second activity takes over the same WebView. Destroying the first leaves the WebView
        // attached to the second, with the wrapper's base context switched to it.
        val segunda = abrir().get()
        controle.pause().stop().destroy()
        assertSame(web, Casca.web)
        assertSame(segunda.window.decorView, web.rootView)
        assertSame(segunda, Casca.contexto!!.baseContext)

        // Edge to edge: the larger of keyboard and navigation bar wins at the bottom.
        val raiz = web.parent as FrameLayout
        ViewCompat.dispatchApplyWindowInsets(raiz, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 60, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), true)
            .build())
        // Each side's padding is its largest inset: left 30 from the cutout, top 60 from the
        // status bar, right 0, and bottom max(48, 900) = 900 with the keyboard shown.
        assertEquals(listOf(30, 60, 0, 900), listOf(raiz.paddingLeft, raiz.paddingTop, raiz.paddingRight, raiz.paddingBottom))
    }

    /**
     * Fake request that records whether the chrome client granted or denied it.
     */
    private class Pedido(val origem: String, val recursos: Array<String>) : PermissionRequest() {
        var resposta: String? = null
        override fun getOrigin(): Uri = Uri.parse(origem)
        override fun getResources() = recursos
        override fun grant(r: Array<String>) { resposta = "grant" }
        override fun deny() { resposta = "deny" }
    }

    @Test
    fun microfoneSoParaAudioDaOrigemOficial() {
        val tela = abrir().get()
        val cromo = Casca.web!!.webChromeClient!!
        val audio = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)

        // Without RECORD_AUDIO the request waits for the permission answer.
        val pedido = Pedido("https://app.provedor.example", audio)
        cromo.onPermissionRequest(pedido)
        // The chrome client asks for RECORD_AUDIO and leaves the request unanswered until the
        // result arrives, then grants it.
        val perm = shadowOf(tela).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), perm.requestedPermissions.toList())
        assertNull(pedido.resposta)
        tela.onRequestPermissionsResult(perm.requestCode, perm.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("grant", pedido.resposta)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission held, audio from https on the official host is granted even without
        // PAGINA's trailing slash. Another host, plain http and video capture are denied.
        val casos = mapOf(
            Pedido("https://app.provedor.example", audio) to "grant",
            Pedido("https://outro.example", audio) to "deny",
            Pedido("http://app.provedor.example", audio) to "deny",
            Pedido("https://app.provedor.example", arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) to "deny",
        )
        for ((p, esperado) in casos) {
            cromo.onPermissionRequest(p)
            assertEquals(p.origem, esperado, p.resposta)
        }
    }

    @Test
    fun seletorDeArquivoDevolveEscolhaOuNull() {
        // Installs the reflective WebView provider, so FileChooserParams.parseResult can turn the
        // activity result into Uris.
        ProvedorWebView.instalar()
        val tela = abrir().get()
        val respostas = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val arquivo = Uri.parse("content://arquivos/1")
        // Two rounds: a picked file with RESULT_OK, then a cancel with no data. Each fires the
        // callback once, first with the Uri list, then with null.
        for (resultado in listOf(Intent().setData(arquivo), null)) {
            assertTrue(Casca.web!!.webChromeClient!!.onShowFileChooser(Casca.web!!, ValueCallback { respostas += it?.toList() }, params))
            val pedido = shadowOf(tela).nextStartedActivityForResult
            shadowOf(tela).receiveResult(pedido.intent, if (resultado != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, resultado)
        }
        assertEquals(listOf(listOf(arquivo), null), respostas)
    }

    @Test
    fun voltarAndaNoHistoricoENaRaizVaiParaOFundo() {
        val tela = abrir().get()
        pagina()
        // Two page starts leave two history entries, so back has one step to take.
        pagina("https://app.provedor.example/ligacoes")
        assertTrue(Casca.web!!.canGoBack())
        tela.onBackPressed()
        assertEquals(Casca.PAGINA, Casca.web!!.url)
        assertFalse(shadowOf(tela).isTaskMovedToBack)
        // At the first entry, back moves the task to the background instead of finishing.
        tela.onBackPressed()
        assertTrue(shadowOf(tela).isTaskMovedToBack)
    }

    @Test
    fun atenderDaNotificacaoMandaAtenderUmaVez() {
        abrir()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notificacoes.chamada(app, "201")
        val atender = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.single().actions.single { it.title == "Atender" }.actionIntent
        val intent = shadowOf(atender).savedIntent

        // Opening the screen with the answer intent sends 'atender' to the page.
        val controle = abrir(intent)
        ocioso()
        assertTrue(ultimoJs()!!.contains("'atender'"))
        // A marker script shows whether anything is evaluated afterwards.
        Casca.web!!.evaluateJavascript("outro", null)
        // Delivering the same intent again must not repeat 'atender': the last script stays the
        // marker.
        controle.newIntent(intent)
        ocioso()
        assertEquals("outro", ultimoJs())
    }
}
