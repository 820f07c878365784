/*
 * Hosts a WebView that lives in Casca and outlives this activity. Each new instance takes the
 * WebView out of the old instance's container, wraps it in a new edge-to-edge FrameLayout, and
 * points Casca's mutable context at this activity until onDestroy hands it back to the application
 * context. The chrome client connects the page to Android: it holds a microphone request in
 * pedidoMic until onRequestPermissionsResult answers it, and a file chooser in escolhaArquivo
 * until onActivityResult returns the pick. Intents from onCreate and onNewIntent go through
 * tratar, which turns the answer extra into a Casca command.
 */
package br.com.syvono.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Activity única do aplicativo. A WebView é mantida no Casca e reaproveitada
 * a cada nova instância desta tela.
 */
class MainActivity : Activity() {
    /**
     * Pending WebView file-chooser callback, set by onShowFileChooser and cleared after
     * onActivityResult or a failed launch answers it.
     */
    private var escolhaArquivo: ValueCallback<Array<Uri>>? = null
    /**
     * Microphone request waiting for the runtime permission dialog; only one is kept, and
     * onRequestPermissionsResult grants or denies it and then clears it.
     */
    private var pedidoMic: PermissionRequest? = null
    /**
     * Root container built by areaSegura; aplicarTemaBarras does nothing while this is null.
     */
    private var raiz: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onDestroy clears this only if it still points to that instance, so an older instance
        // being destroyed never clears a newer one.
        Casca.atividade = this

        // A mesma WebView sobrevive ao fechamento da Activity.
        // O Context mutável é reapontado para a tela atual.
        val web = Casca.garantirWeb(this)
        Casca.contexto?.setBaseContext(this)
        (web.parent as? ViewGroup)?.removeView(web)
        setContentView(areaSegura(web))
        // Runs after setContentView gives the window its decor, which the insets controller
        // needs, and after areaSegura assigns raiz, without which aplicarTemaBarras returns early.
        aplicarTemaBarras()
        // A fresh client is set each time because its callbacks capture this activity instance.
        web.webChromeClient = cromo()

        if (Casca.tocando) sobreBloqueio(true)

        if (Build.VERSION.SDK_INT >= 33) {
            // O gesto de voltar navega na WebView; na raiz, manda o app para o fundo.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { voltar() }
        }
        // The launching intent is handled here; later ones arrive through onNewIntent.
        tratar(intent)
    }

    private fun areaSegura(web: WebView): FrameLayout {
        // O app é desenhado sob as barras. O preenchimento da raiz reserva a área das
        // barras, recortes e teclado, e a cor de cada barra acompanha o tema.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val envoltorio = FrameLayout(this).apply {
            setBackgroundColor(COR_FUNDO)
            addView(web, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            ViewCompat.setOnApplyWindowInsetsListener(this) { visao, insets ->
                val barras = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                val rodape = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val recorte = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                val teclado = insets.getInsets(WindowInsetsCompat.Type.ime())
                val teclaVisivel = insets.isVisible(WindowInsetsCompat.Type.ime())
                // With the keyboard open its inset covers the navigation bar, so the larger one
                // wins: keyboard 900 px and navigation bar 48 px gives 900, a hidden keyboard
                // gives 48.
                val baixo = if (teclaVisivel) maxOf(teclado.bottom, rodape.bottom) else rodape.bottom
                // Each side takes the largest overlapping inset, so neither a bar nor a cutout
                // covers the WebView.
                visao.setPadding(
                    maxOf(barras.left, rodape.left, recorte.left),
                    maxOf(barras.top, recorte.top),
                    maxOf(barras.right, rodape.right, recorte.right),
                    maxOf(baixo, recorte.bottom)
                )
                // Reported as consumed so child views do not apply these insets again on top of
                // the padding.
                WindowInsetsCompat.CONSUMED
            }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(visao: View) {
                    // Insets are asked for again once attached, so the padding is computed for
                    // this new container.
                    ViewCompat.requestApplyInsets(visao)
                }
                override fun onViewDetachedFromWindow(visao: View) = Unit
            })
        }
        window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29+ the system may draw a contrast scrim behind transparent bars unless this
            // is turned off.
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        raiz = envoltorio
        return envoltorio
    }

    fun aplicarTemaBarras() {
        // Pode ser chamada fora da thread de UI; a alteração das views é feita nela.
        runOnUiThread {
        val visao = raiz ?: return@runOnUiThread
        val escuro = Casca.temaEscuro
        // The background follows Casca.temaEscuro, and bar icons are set dark on the light
        // background and light on the dark one.
        visao.setBackgroundColor(if (escuro) COR_FUNDO else COR_FUNDO_CLARO)
        WindowCompat.getInsetsController(window, visao).apply {
            isAppearanceLightStatusBars = !escuro
            isAppearanceLightNavigationBars = !escuro
        }
        }
    }

    private fun cromo() = object : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest) {
            runOnUiThread {
                val somente_audio = request.resources.all { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                val origem = request.origin
                // Only audio-only requests from one fixed host over https go further; any other
                // origin, scheme or resource is denied at once.
                if (origem.host != "app.provedor.example" || origem.scheme != "https" || !somente_audio) {
                    request.deny()
                    return@runOnUiThread
                }
                // When RECORD_AUDIO is already held, the page gets audio without a dialog.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                    return@runOnUiThread
                }
                // Um pedido novo substitui o pendente, que é negado.
                pedidoMic?.deny()
                pedidoMic = request
                // The answer comes back in onRequestPermissionsResult under PEDIDO_MIC.
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PEDIDO_MIC)
            }
        }

        override fun onShowFileChooser(
            webView: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
        ): Boolean {
            // A chooser still open is answered with null first, so the WebView gets a reply to
            // every callback.
            escolhaArquivo?.onReceiveValue(null)
            escolhaArquivo = callback
            return try {
                // Returning true tells the WebView the callback will be answered later, which
                // onActivityResult does.
                startActivityForResult(params.createIntent(), PEDIDO_ARQUIVO)
                true
            } catch (_: Exception) {
                // When no activity can be started, the callback is dropped and false is returned,
                // so this client does not answer it.
                escolhaArquivo = null
                false
            }
        }
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(code, perms, res)
        if (code == PEDIDO_MIC) {
            // An empty result array, as when the dialog is interrupted, counts as refusal.
            val concedido = res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED
            val request = pedidoMic
            if (request != null) {
                if (concedido) request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                else request.deny()
            }
            pedidoMic = null
        }
    }

    @Deprecated("API antiga de resultado; suficiente para o seletor de arquivo da WebView")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        if (code == PEDIDO_ARQUIVO) {
            // parseResult gives null for a cancelled result, which tells the WebView no file was
            // picked.
            escolhaArquivo?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data))
            escolhaArquivo = null
        }
    }

    fun pedirNotificacoes() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PEDIDO_NOTIF)
    }

    fun sobreBloqueio(ativar: Boolean) {
        runOnUiThread {
            // setShowWhenLocked and setTurnScreenOn exist from API 27; below that the call does
            // nothing.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(ativar)
                setTurnScreenOn(ativar)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest intent.
        setIntent(intent)
        tratar(intent)
    }

    private fun tratar(i: Intent?) {
        if (i?.getStringExtra(EXTRA_ACAO) == "atender") {
            // The extra is removed so the same intent object, read again later, does not answer a
            // second time.
            i.removeExtra(EXTRA_ACAO)
            Casca.comando("atender")
        }
    }

    override fun onResume() {
        super.onResume()
        Casca.visivel = true
        Casca.textoServico?.let {
            // The service is updated with Casca's text only when BoaFoneServico is not already
            // running.
            if (!BoaFoneServico.rodando)
                BoaFoneServico.atualizar(applicationContext, "Boa Fone", it)
        }
    }

    override fun onPause() {
        super.onPause()
        Casca.visivel = false
    }

    private fun voltar() {
        val web = Casca.web
        // Back walks the WebView history and, only at its root, moves the task to the background
        // instead of finishing the activity.
        if (web != null && web.canGoBack()) web.goBack()
        else moveTaskToBack(true)
    }

    @Deprecated("Android < 13")
    override fun onBackPressed() = voltar()

    override fun onDestroy() {
        // Detaches the shared WebView and points Casca's context back at the application, so
        // neither keeps a reference to this destroyed activity; an older instance destroyed after
        // a newer one took them over leaves them with the newer one.
        if (Casca.atividade === this) {
        Casca.web?.let { (it.parent as? ViewGroup)?.removeView(it) }
        Casca.contexto?.setBaseContext(applicationContext)
        Casca.atividade = null
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Request codes route results in onRequestPermissionsResult and onActivityResult, so they
         * must stay distinct.
         */
        private const val PEDIDO_MIC = 11
        private const val PEDIDO_ARQUIVO = 12
        private const val PEDIDO_NOTIF = 13
        private const val COR_FUNDO = 0xFF07132F.toInt()
        private const val COR_FUNDO_CLARO = 0xFFF8FAFF.toInt()
        const val EXTRA_ACAO = "boafone_acao"
    }
}
