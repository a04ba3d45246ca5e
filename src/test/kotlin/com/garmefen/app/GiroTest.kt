/*
 * Robolectric tests that open the Giro activity through the launcher intent and check its
 * behaviour through shadows of the WebView, the vibrator, the content resolver and the activity.
 * Before each test, the activity is only created. The setup then takes its WebView, the object
 * registered under GiroNativo and the shadow of the system vibrator. Tests call the bridge's
 * vibrar, parar and salvarFoto directly, feed permission requests to the WebView's chrome client,
 * and reply through onRequestPermissionsResult. Tests that need a running activity advance the
 * lifecycle themselves through the stored controller.
 */
@file:Suppress("DEPRECATION") // onBackPressed e insertStatements

package com.garmefen.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.net.Uri
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.vibrator.StepSegment
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebView
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class GiroTest {

    /** O pedido que a WebView entrega num aparelho; aqui anota a resposta. */
    private class Pedido(private val recursos: Array<String>) : PermissionRequest() {
        /**
         * Stays null until Giro calls grant, so a null value after a test means the request is
         * still waiting or was refused.
         */
        var concedido: Array<String>? = null
        var negado = false
        /**
         * The origin is the same site the WebView loads.
         */
        override fun getOrigin(): Uri = Uri.parse("https://giro-360.pages.dev/")
        override fun getResources() = recursos
        override fun grant(r: Array<String>) { concedido = r }
        override fun deny() { negado = true }
    }

    /**
     * The controller is kept so that tests can drive start, resume and pause later; setup stops
     * after create.
     */
    private lateinit var controle: ActivityController<Giro>
    private lateinit var giro: Giro
    private lateinit var tela: WebView
    private lateinit var ponte: Giro.Ponte
    private lateinit var motor: ShadowVibrator

    @Before
    fun abrir() {
        // Abre como o lançador: pela entrada MAIN/LAUNCHER do manifesto.
        val intencao = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.garmefen.app")!!
        assertEquals(Giro::class.java.name, intencao.component!!.className)
        controle = Robolectric.buildActivity(Giro::class.java, intencao).create()
        giro = controle.get()
        // This assumes the WebView is the first child of the content view; the cast fails if Giro
        // puts anything else there first.
        tela = giro.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The cast fails unless the object registered under GiroNativo is a Giro.Ponte.
        ponte = shadowOf(tela).getJavascriptInterface("GiroNativo") as Giro.Ponte
        motor = shadowOf(giro.getSystemService(Vibrator::class.java))
    }

    /** O trecho que o último vibrar mandou ao motor; força de 0 a 1 (-1 = padrão do aparelho). */
    private fun trecho(): StepSegment {
        // The field is private and static, so it is read by reflection with a null receiver;
        // single() fails unless the last vibration sent exactly one segment.
        val campo = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
        campo.isAccessible = true
        return (campo.get(null) as List<*>).single() as StepSegment
    }

    /**
     * Hands the request to the chrome client the way the WebView would, and returns it so the test
     * can read the answer.
     */
    private fun pedir(vararg recursos: String) =
        Pedido(arrayOf(*recursos)).also { shadowOf(tela).webChromeClient.onPermissionRequest(it) }

    /**
     * A main-frame GET with a user gesture, enough for shouldOverrideUrlLoading to decide by the
     * address alone.
     */
    private fun link(endereco: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(endereco)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun abreEmTelaCheiaComOSite() {
        assertEquals("https://giro-360.pages.dev/", shadowOf(tela).lastLoadedUrl)
        // Links do site ficam na tela; os de outra origem abrem no navegador, sem a ponte.
        assertFalse(tela.webViewClient.shouldOverrideUrlLoading(tela, link("https://giro-360.pages.dev/ajuda")))
        // Returning true means the WebView does not load the link; the test then expects an
        // activity started with that address as its data.
        assertTrue(tela.webViewClient.shouldOverrideUrlLoading(tela, link("https://outro.example/")))
        assertEquals(Uri.parse("https://outro.example/"), shadowOf(giro).nextStartedActivity.data)
        assertEquals(0xFF0E0F12.toInt(), shadowOf(tela).backgroundColor)
        with(tela.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort)
            assertFalse(mediaPlaybackRequiresUserGesture)
        }
        assertTrue(giro.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(R.style.Tela, shadowOf(giro).callGetThemeResId())
        assertEquals("Tela", giro.resources.getResourceEntryName(R.style.Tela))
        assertEquals(0xFF0E0F12.toInt(), giro.getColor(R.color.fundo))
        assertNull(giro.actionBar)
        assertEquals(R.mipmap.ic_launcher, giro.applicationInfo.icon)
        assertNotNull(giro.getDrawable(giro.applicationInfo.icon))
    }

    @Test
    fun vibraComAForcaEmLacoDeAlarme() {
        motor.setHasAmplitudeControl(true)
        assertTrue(ponte.vibrar(128))
        assertTrue(motor.isVibrating)
        // A repeat index of 0 loops the waveform from its first segment until it is cancelled.
        assertEquals(0, motor.repeat)
        assertEquals(1000L, trecho().duration)
        // With amplitude control, 128 maps to 128/255, about 0.502, over one segment of 1000 ms.
        assertEquals(128 / 255f, trecho().amplitude)
        val atributos = motor.vibrationAttributesFromLastVibration as VibrationAttributes
        assertEquals(VibrationAttributes.USAGE_ALARM, atributos.usage)
    }

    @Test
    fun forcaFicaEntre1e255ESemControleUsaAPadrao() {
        motor.setHasAmplitudeControl(true)
        // Out-of-range strength is clamped: 0 becomes 1, giving 1/255, and 300 becomes 255, giving
        // 1f.
        ponte.vibrar(0)
        assertEquals(1 / 255f, trecho().amplitude)
        ponte.vibrar(300)
        assertEquals(1f, trecho().amplitude)
        // Without amplitude control, the requested strength is ignored and the device default is
        // sent.
        motor.setHasAmplitudeControl(false)
        ponte.vibrar(128)
        assertEquals(VibrationEffect.DEFAULT_AMPLITUDE.toFloat(), trecho().amplitude)
    }

    @Test
    fun semMotorNaoVibra() {
        // Without a vibrator, vibrar reports false and starts nothing.
        motor.setHasVibrator(false)
        assertFalse(ponte.vibrar(128))
        assertFalse(motor.isVibrating)
    }

    @Test
    fun pararDesligaOMotor() {
        ponte.vibrar(128)
        ponte.parar()
        assertFalse(motor.isVibrating)
    }

    @Test
    fun salvaAFotoNaGaleria() {
        // The test expects the first insert to come back as id 1, so the stream registered there
        // captures the bytes that salvarFoto writes.
        val resolver = shadowOf(giro.contentResolver)
        val gravado = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gravado)
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)

        assertTrue(ponte.salvarFoto(android.util.Base64.encodeToString(jpeg, android.util.Base64.DEFAULT)))
        assertArrayEquals(jpeg, gravado.toByteArray())
        val linha = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, linha.uri)
        // The display name must be giro-360-, some digits, then .jpg.
        assertTrue(linha.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("giro-360-\\d+\\.jpg")))
        assertEquals("image/jpeg", linha.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/Giro 360", linha.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Foto salva na galeria (Giro 360)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun base64InvalidoNaoSalvaNada() {
        // A string that fails to decode returns false before any MediaStore row is inserted.
        assertFalse(ponte.salvarFoto("="))
        assertTrue(shadowOf(giro.contentResolver).insertStatements.isEmpty())
    }

    @Test
    fun pedeSoAQueFaltaEARespostaLibera() {
        // Camera is already granted, so only RECORD_AUDIO is asked for, under request code 360,
        // and the page's request waits.
        shadowOf(giro.application).grantPermissions(CAMERA)
        val pedido = pedir(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        val aberto = shadowOf(giro).lastRequestedPermission
        assertEquals(360, aberto.requestCode)
        assertArrayEquals(arrayOf(RECORD_AUDIO), aberto.requestedPermissions)
        assertNull(pedido.concedido)

        // Uma resposta com outro código não mexe no pedido.
        giro.onRequestPermissionsResult(1, arrayOf(RECORD_AUDIO), intArrayOf(0))
        assertNull(pedido.concedido)
        // 0 is PERMISSION_GRANTED; the grant hands back the resources the page asked for, not the
        // Android permissions.
        giro.onRequestPermissionsResult(360, arrayOf(RECORD_AUDIO), intArrayOf(0))
        assertArrayEquals(arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), pedido.concedido)
    }

    @Test
    fun comTudoLiberadoConcedeNaHora() {
        // With every needed permission held, the request is granted at once and no permission
        // dialog is opened.
        shadowOf(giro.application).grantPermissions(CAMERA, RECORD_AUDIO)
        val pedido = pedir(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        assertArrayEquals(arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE), pedido.concedido)
        assertNull(shadowOf(giro).lastRequestedPermission)
    }

    @Test
    fun respostaRecusadaNega() {
        val pedido = pedir(RESOURCE_VIDEO_CAPTURE)
        assertArrayEquals(arrayOf(CAMERA), shadowOf(giro).lastRequestedPermission.requestedPermissions)
        // -1 is PERMISSION_DENIED, which makes Giro call deny instead of grant.
        giro.onRequestPermissionsResult(360, arrayOf(CAMERA), intArrayOf(-1))
        assertTrue(pedido.negado)
        assertNull(pedido.concedido)
    }

    @Test
    fun pausaParaOMotorERetomaAPagina() {
        // Resuming the activity must resume the WebView, and pausing must both stop the vibrator
        // and pause the WebView.
        controle.start().resume()
        assertTrue(shadowOf(tela).wasOnResumeCalled())
        ponte.vibrar(128)
        controle.pause()
        assertFalse(motor.isVibrating)
        assertTrue(shadowOf(tela).wasOnPauseCalled())
    }

    @Test
    fun voltarAndaNaHistoriaOuFecha() {
        // Back goes back in the WebView's history while it can; only with no history left does it
        // finish the activity.
        shadowOf(tela).setCanGoBack(true)
        giro.onBackPressed()
        assertEquals(1, shadowOf(tela).goBackInvocations)
        assertFalse(giro.isFinishing)
        shadowOf(tela).setCanGoBack(false)
        giro.onBackPressed()
        assertTrue(giro.isFinishing)
    }
}
