/*
 * A partida: faz o papel do lançador do Android, com o Robolectric como aparelho.
 * Roda com `mvn -q test -Dtest=Abrir`; fica fora do `mvn test` comum.
 */
package com.garmefen.app

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Abrir {
    @Test
    fun abrir() {
        // Pede ao sistema a entrada MAIN/LAUNCHER do app, como o lançador.
        val intencao = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.garmefen.app")!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intencao.component!!.className) as Class<out Activity>
        val atividade = Robolectric.buildActivity(classe, intencao).setup().get()
        val tela = atividade.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val sombra = shadowOf(tela)
        println("Aberta: ${atividade.javaClass.name}")
        println("Página: ${sombra.lastLoadedUrl}")
        val ponte = sombra.getJavascriptInterface("GiroNativo") ?: error("A página não acha GiroNativo")
        println("Ponte: GiroNativo (${ponte.javaClass.name})")
    }
}
