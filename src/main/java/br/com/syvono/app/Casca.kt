package br.com.syvono.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Estado do app que vive além de cada tela: a WebView única da página oficial, o Context
 * mutável sobre o qual ela foi criada e o que a ponte e a tela compartilham. Vários campos são
 * escritos pela thread da ponte.
 */
object Casca {
    /** Página oficial; só ela (https neste host) pode usar as funções da ponte. */
    const val PAGINA = "https://app.provedor.example/"
    /** Nome sob o qual a página encontra a ponte (window.Ponte). */
    const val NOME_PONTE = "Ponte"

    var web: WebView? = null
    var contexto: MutableContextWrapper? = null
    @Volatile var atividade: MainActivity? = null
    val principal = Handler(Looper.getMainLooper())
    @Volatile var tocando = false
    @Volatile var temaEscuro = true
    @Volatile var visivel = false
    @Volatile var textoServico: String? = null
    @Volatile var origemOk = false

    @SuppressLint("SetJavaScriptEnabled")
    fun garantirWeb(ctx: Context): WebView {
        web?.let { return it }
        val wrapper = MutableContextWrapper(ctx)
        contexto = wrapper
        return WebView(wrapper).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            addJavascriptInterface(Ponte(ctx.applicationContext), NOME_PONTE)
            webViewClient = object : WebViewClient() {
                // A ponte só age enquanto a página carregada é a oficial.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    val uri = Uri.parse(url ?: "")
                    origemOk = uri.scheme == "https" && uri.host == Uri.parse(PAGINA).host
                }
            }
            web = this
            loadUrl(PAGINA)
        }
    }

    /** Entrega um comando ("atender", "push", "acordar", "recusar") à página, na thread principal. */
    fun comando(cmd: String) {
        principal.post {
            web?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('boafone',{detail:'$cmd'}))", null
            )
        }
    }
}
