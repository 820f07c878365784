package br.com.syvono.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Base of the tests: Casca and the services' state outlive each test, so each starts clean. */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun limpar() {
        Casca.web = null
        Casca.contexto = null
        Casca.atividade = null
        Casca.tocando = false
        Casca.temaEscuro = true
        Casca.visivel = false
        Casca.textoServico = null
        Casca.origemOk = false
        BoaFoneServico.rodando = false
        Despertador.ultimoAlarme = 0
        Despertador.rede = "sem rede"
        PushServico.ultimoPush = 0
    }

    /** Opens the screen as the launcher does, or with the given intent. */
    fun abrir(intent: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    /** Plays the page: the page at [url] loads, and the bridge Casca registered is taken from the WebView. */
    fun pagina(url: String = Casca.PAGINA): Ponte {
        val web = shadowOf(Casca.web)
        web.pushEntryToHistory(url)
        Casca.web!!.webViewClient.onPageStarted(Casca.web!!, url, null)
        return web.getJavascriptInterface(Casca.NOME_PONTE) as Ponte
    }

    fun ocioso() = shadowOf(Looper.getMainLooper()).idle()

    fun ultimoJs(): String? = shadowOf(Casca.web).lastEvaluatedJavascript
}
