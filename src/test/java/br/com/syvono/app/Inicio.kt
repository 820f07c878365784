/*
 * Smoke test of the launch path. It finds the activity class named by the manifest's launcher
 * intent through reflection and starts that activity. It then checks that the shared WebView sits
 * in that activity's window and prints the screen, the loaded URL and the bridge's platform
 * string.
 */
package br.com.syvono.app

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: opens the activity that the manifest's launcher intent names and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        val lancar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(lancar.component!!.className) as Class<Activity>
        val tela = Robolectric.buildActivity(classe, lancar).setup().get()
        val web = Casca.web!!
        // Identity check: the WebView's root view has to be the decor view of the activity just
        // started.
        check(web.rootView === tela.window.decorView)
        println("Tela: ${classe.simpleName} (${app.getString(R.string.app_name)})")
        println("WebView: ${shadowOf(web).lastLoadedUrl}")
        val ponte = shadowOf(web).getJavascriptInterface(Casca.NOME_PONTE)
        println("Ponte: window.${Casca.NOME_PONTE} (${ponte.javaClass.simpleName}, plataforma ${(ponte as Ponte).plataforma()})")
    }
}
