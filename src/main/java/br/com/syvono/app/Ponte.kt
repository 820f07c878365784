package br.com.syvono.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat

// identificador do projeto enviado junto com o token de push
private const val PROJETO = "firebase-project-id"

/**
 * Ponte JavaScript → Android. O javascript da página chama estas funções
 * para tocar, vibrar, ligar o serviço, mexer no áudio, pedir permissões
 * e consultar a bateria.
 *
 * Segurança: as funções que agem no aparelho só fazem algo quando a
 * origem da página é a oficial (Casca.origemOk); de qualquer outra
 * origem viram no-op.
 */
class Ponte(private val app: Context) {

    /**
     * Read on every call, so the gate follows whatever origin the page has at that moment.
     */
    private fun ok() = Casca.origemOk

    /** Mantém só letras, dígitos e alguns símbolos, até [max] caracteres. */
    private fun limpo(s: String, max: Int): String =
        s.filter { it.isLetterOrDigit() || it in " *#+•·.-_" }.take(max)

    @JavascriptInterface
    fun plataforma(): String = "android-2"

    @JavascriptInterface
    fun tema(escuro: Boolean) {
        if (!ok()) return
        Casca.temaEscuro = escuro
        Casca.atividade?.aplicarTemaBarras()
    }

    @JavascriptInterface
    fun estado(registrado: Boolean, ramal: String) {
        if (!ok()) return
        // Caller text is filtered and cut to 40 chars; if nothing survives the filter, "Ramal" is
        // shown instead.
        val quem = limpo(ramal, 40).ifBlank { "Ramal" }
        val texto = if (registrado) "$quem · pronto para receber ligações" else "Conectando o ramal…"
        Casca.textoServico = texto
        // JavascriptInterface methods run on a WebView background thread, so service and activity
        // work is posted to Casca.principal.
        Casca.principal.post {
            BoaFoneServico.atualizar(app, "Boa Fone", texto)
            // Notification permission is only asked once the extension has registered.
            if (registrado) Casca.atividade?.pedirNotificacoes()
        }
    }

    @JavascriptInterface
    fun desligar() {
        if (!ok()) return
        // Clearing the text stops religarServico from restarting the service after this.
        Casca.textoServico = null
        Casca.principal.post {
            Toque.parar()
            Notificacoes.esconderChamada(app)
            Audio.normal(app)
            BoaFoneServico.parar(app)
        }
    }

    @JavascriptInterface
    fun chamadaRecebida(quem: String) {
        if (!ok()) return
        val chamador = limpo(quem, 24)
        Casca.principal.post {
            Toque.tocar(app)
            Casca.atividade?.sobreBloqueio(true)
            // Ringtone and vibration always start; the call notification is only added when the
            // screen is not visible.
            if (!Casca.visivel) Notificacoes.chamada(app, chamador)
        }
    }

    @JavascriptInterface
    fun emChamada(ativo: Boolean) {
        if (!ok()) return
        Casca.principal.post {
            // Answering or any in-call change silences the ringing before switching audio mode.
            Toque.parar()
            Notificacoes.esconderChamada(app)
            if (ativo) Audio.chamada(app) else Audio.normal(app)
        }
    }

    /** A chamada terminou: para o toque e a vibração, esconde a
     *  notificação, restaura o áudio normal e tira a tela de cima do
     *  bloqueio. */
    @JavascriptInterface
    fun chamadaTerminou() {
        if (!ok()) return
        Casca.principal.post {
            Toque.parar()
            Notificacoes.esconderChamada(app)
            Audio.normal(app)
            Casca.atividade?.sobreBloqueio(false)
        }
    }

    /** ligado: manda o som para o alto-falante.
     *  desligado: volta ao normal. */
    @JavascriptInterface
    fun altoFalante(ligado: Boolean) {
        if (!ok()) return
        Casca.principal.post { Audio.altoFalante(app, ligado) }
    }

    @JavascriptInterface
    fun bateriaLiberada(): Boolean {
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(app.packageName)
    }

    /** Token FCM deste aparelho (ou "" se o push não está ativo). */
    @JavascriptInterface
    fun pushToken(): String {
        if (!ok()) return ""
        // The token is embedded in hand-built JSON, so the filter drops quotes, backslashes and
        // anything else outside [letters, digits, ":-_"], and keeps at most 400 chars.
        val tok = PushServico.token(app).filter { it.isLetterOrDigit() || it in ":-_" }.take(400)
        // An empty string tells the page push is unavailable.
        if (tok.isEmpty() || PROJETO.isBlank()) return ""
        // JSON montado à mão com valores já filtrados
        val prj = PROJETO.filter { it.isLetterOrDigit() || it == '-' }
        // Example output: {"t":"abc:123","p":"my-proj"}.
        return """{"t":"$tok","p":"$prj"}"""
    }

    /** Diagnóstico de confiabilidade p/ a página: tudo que pode matar a
     *  chamada em segundo plano, em um JSON só, lido sob demanda. */
    @JavascriptInterface
    fun diagnostico(): String {
        val nm = app.getSystemService(NotificationManager::class.java)
        val notif = NotificationManagerCompat.from(app).areNotificationsEnabled()
        // Below API 34 full-screen intents need no user grant, so they are reported as allowed.
        val tc = Build.VERSION.SDK_INT < 34 || (nm?.canUseFullScreenIntent() == true)
        // Filtered so the value cannot close the JSON string.
        val rede = Despertador.rede.filter { it.isLetterOrDigit() || it in " -()" }
        // Zero or negative timestamps become JSON null. "push" only reports whether a token is
        // stored.
        return """{"servico":${BoaFoneServico.rodando},"notificacoes":$notif,"telaCheia":$tc,""" +
            """"bateria":${bateriaLiberada()},"rede":"$rede","ultimoAlarme":${Despertador.ultimoAlarme.let { if (it <= 0) "null" else it }},""" +
            """"push":${PushServico.token(app).isNotEmpty()},"ultimoPush":${PushServico.ultimoPush.let { if (it > 0) it else "null" }}}"""
    }

    @JavascriptInterface
    fun pedirNotificacoes() {
        if (!ok()) return
        Casca.principal.post {
            val act = Casca.atividade
            // The in-app dialog is used only with an activity, API 33+, permission not granted and
            // the rationale flag true. In every other case the app notification settings open.
            if (act != null && Build.VERSION.SDK_INT >= 33 &&
                act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                act.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) act.pedirNotificacoes()
            else abrir(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName))
        }
    }

    @JavascriptInterface
    fun pedirTelaCheia() {
        // This settings action exists only from API 34, so nothing opens below it.
        if (!ok() || Build.VERSION.SDK_INT < 34) return
        Casca.principal.post {
            abrir(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${app.packageName}")))
        }
    }

    /** Religa o serviço em primeiro plano com o último texto, se houver. */
    @JavascriptInterface
    fun religarServico() {
        if (!ok()) return
        // Without a saved text (never registered, or after desligar) there is nothing to restart.
        val texto = Casca.textoServico ?: return
        Casca.principal.post { BoaFoneServico.atualizar(app, "Boa Fone", texto) }
    }

    private fun abrir(i: Intent) {
        // NEW_TASK is required because app is not an Activity. A missing settings screen throws,
        // and that is ignored.
        try { app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }

    /**
     * Lint flags direct use of this battery action; suppressed on purpose.
     */
    @SuppressLint("BatteryLife")
    @JavascriptInterface
    fun pedirBateria() {
        if (!ok()) return
        Casca.principal.post {
            try {
                app.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${app.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {}
        }
    }
}
