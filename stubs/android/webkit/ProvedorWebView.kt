/*
 * Stand-in for the WebView provider (Chromium on a phone), which Robolectric lacks: only the
 * part that WebChromeClient.FileChooserParams.parseResult calls, parseFileChooserResult, which
 * gives the picked file's Uri for RESULT_OK and null otherwise. Used by the tests alone.
 */
package android.webkit

import android.app.Activity
import android.content.Intent
import java.lang.reflect.Proxy

object ProvedorWebView {
    fun instalar() {
        val estaticos = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, metodo, args ->
            val data = args?.getOrNull(1) as? Intent
            if (metodo.name == "parseFileChooserResult" && args[0] == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
        }
        val provedor = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, metodo, _ ->
            if (metodo.name == "getStatics") estaticos else null
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provedor)
    }
}
