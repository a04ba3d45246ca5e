/*
 * Hosts a full-screen WebView that loads a fixed site and gives the page a JavaScript bridge,
 * GiroNativo, which starts and stops the vibration motor and saves JPEG photos to the gallery.
 * Camera and microphone requests from the page are mapped to Android runtime permissions. A
 * request that needs a dialog is stored in pedidoDaCamera until onRequestPermissionsResult grants
 * or denies it. The lazily created motor is shared by the bridge and onPause. The tela field is
 * set in onCreate, which must run before the other lifecycle callbacks use it.
 */
package com.garmefen.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

// ============================================================
//  GIRO 360 · APP NATIVA ANDROID
//  ------------------------------------------------------------
//  Esta "casca" abre o site do Giro 360 em tela cheia SEM a
//  barra de endereço do Chrome e liga o MOTOR DE VIBRAÇÃO
//  nativo, com a força (1 a 255) pedida pela página.
// ============================================================

class Giro : Activity() {

    /**
     * onRequestPermissionsResult checks this code to tell its own request apart from any other.
     */
    companion object {
        /** Código do pedido de permissão de câmera/microfone. */
        private const val PEDIDO_CAMERA = 360
    }

    /**
     * Assigned in onCreate; onPause, onResume and onBackPressed all assume it has already been
     * set.
     */
    private lateinit var tela: WebView

    // Guarda o pedido de permissão da câmera até você responder na caixa.
    private var pedidoDaCamera: PermissionRequest? = null

    // -------------------------------------------------------
    //  MOTOR DE VIBRAÇÃO
    //  Usa o serviço de vibração do Android e, se o aparelho
    //  tiver controle de amplitude, controla a FORÇA da
    //  vibração de 1 (bem fraquinho) a 255 (bem forte).
    // -------------------------------------------------------
    private val motor: Vibrator by lazy {
        // Created on first use, which may be a bridge call or onPause. From API 31 the default
        // vibrator comes from VibratorManager; older versions fall back to the deprecated service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(salvo: Bundle?) {
        super.onCreate(salvo)
        // Keeps the screen awake for as long as this window is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // --- Configura o navegador embutido (WebView) ---
        tela = WebView(this).apply {
            // The background color shows before the page paints.
            setBackgroundColor(getColor(R.color.fundo))
        }
        tela.settings.apply {
            javaScriptEnabled = true            // o cérebro do Giro roda em JavaScript
            domStorageEnabled = true            // guarda memória/calibração
            // Lets page media start without a tap.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = false
        }

        // --- "Ponte" para a página web falar com o hardware ---
        // A página acessa estas funções pelo objeto GiroNativo.
        tela.addJavascriptInterface(Ponte(), "GiroNativo")

        // Links do próprio site ficam dentro desta WebView; os de outra origem vão para o navegador,
        // longe da ponte GiroNativo e das permissões de câmera e microfone.
        tela.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(vista: WebView, pedido: WebResourceRequest): Boolean {
                val doSite = pedido.url.scheme == "https" && pedido.url.host == "giro-360.pages.dev"
                if (doSite || !pedido.isForMainFrame) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, pedido.url)) }
                return true
            }
        }

        // Quando o site pedir câmera ou microfone, libera se o aparelho
        // já tiver a permissão; senão, pede ao usuário.
        tela.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(pedido: PermissionRequest) {
                // The permission check, the dialog request and grant all run on the main thread.
                runOnUiThread {
                    // Descobre quais dispositivos o site pediu (câmera e/ou microfone).
                    val necessarias = mutableListOf<String>()
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in pedido.resources)
                        necessarias.add(android.Manifest.permission.CAMERA)
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in pedido.resources)
                        necessarias.add(android.Manifest.permission.RECORD_AUDIO)

                    // Quais ainda não demos permissão no aparelho?
                    val faltando = necessarias.filter {
                        checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                    }.toTypedArray()

                    // Example: the page asks for video and audio, and only CAMERA is already
                    // granted. Then faltando is [RECORD_AUDIO] and the dialog asks for the
                    // microphone only.
                    if (faltando.isEmpty()) {
                        // Já tem tudo: libera na hora.
                        pedido.grant(pedido.resources)
                    } else {
                        // Falta algo: guarda o pedido e pede ao usuário; a resposta chega em onRequestPermissionsResult.
                        pedidoDaCamera = pedido
                        // Only one pending request is kept, so a newer one replaces the stored
                        // one.
                        requestPermissions(faltando, PEDIDO_CAMERA)
                    }
                }
            }
        }

        setContentView(tela)

        // Abre o site publicado.
        tela.loadUrl("https://giro-360.pages.dev/")
    }

    /** Recebe a resposta da caixa de permissão e libera (ou recusa) a câmera no site. */
    override fun onRequestPermissionsResult(codigo: Int, permissoes: Array<out String>, resultados: IntArray) {
        super.onRequestPermissionsResult(codigo, permissoes, resultados)
        // Results for any other request code are left to the superclass.
        if (codigo != PEDIDO_CAMERA) return
        val pedido = pedidoDaCamera ?: return
        // The field is cleared before answering, so the same request is never answered twice.
        pedidoDaCamera = null
        // Tudo pedido aceito? Então libera. Se recusou algo, nega.
        if (resultados.isNotEmpty() && resultados.all { it == PackageManager.PERMISSION_GRANTED }) {
            pedido.grant(pedido.resources)
        } else {
            pedido.deny()
        }
    }

    override fun onPause() {
        super.onPause()
        // The waveform from vibrar loops until cancelled, so it has to be stopped here.
        motor.cancel()          // segurança: nunca deixa a vibração ligada em segundo plano
        tela.onPause()
    }

    override fun onResume() {
        super.onResume()
        tela.onResume()
    }

    @Deprecated("Voltar: dentro da página volta; no começo sai.")
    override fun onBackPressed() {
        // Back first walks through the page history; once there is none left, the default behavior
        // finishes the activity.
        if (tela.canGoBack()) tela.goBack() else super.onBackPressed()
    }

    // -------------------------------------------------------
    //  A classe Ponte: as funções que o site pode chamar.
    // -------------------------------------------------------
    inner class Ponte {

        /** Vibra AGORA com a força pedida (1 a 255). Retorna true se funcionou. */
        @JavascriptInterface
        fun vibrar(forca: Int): Boolean {
            // Returns false when the device has no vibrator.
            if (!motor.hasVibrator()) return false
            // Example: 0 becomes 1, 300 becomes 255, and 128 is unchanged.
            val f = forca.coerceIn(1, 255)

            // Padrão: trechos de 1 segundo repetidos sem parar até parar(). O "amplitude" diz a FORÇA.
            // Se o aparelho não souber controlar a força, usa a força padrão.
            val amplitude = if (motor.hasAmplitudeControl()) f else VibrationEffect.DEFAULT_AMPLITUDE
            // One 1000 ms segment with repeat index 0 loops forever, until parar() or onPause
            // cancels it.
            val efeito = VibrationEffect.createWaveform(longArrayOf(1000L), intArrayOf(amplitude), 0)

            // From API 33 the usage is passed as VibrationAttributes; older versions use the
            // deprecated AudioAttributes overload, both with the alarm usage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                motor.vibrate(efeito, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
            } else {
                @Suppress("DEPRECATION")
                motor.vibrate(efeito, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            }
            return true
        }

        /** Para qualquer vibração na hora. */
        @JavascriptInterface
        fun parar() {
            motor.cancel()
        }

        /** Salva na galeria a foto JPEG recebida em Base64. Retorna true se conseguiu. */
        @JavascriptInterface
        fun salvarFoto(base64: String): Boolean = runCatching {
            // Invalid Base64 throws, and runCatching turns that into a false result.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val valores = ContentValues().apply {
                // The millisecond timestamp keeps names distinct between saves.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "giro-360-${System.currentTimeMillis()}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q the file goes to Pictures/Giro 360; earlier versions use the
                    // default images location.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Giro 360")
                }
            }
            // A null insert ends the call with false. This return exits salvarFoto itself, because
            // runCatching is inline.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores)
                ?: return false
            // use closes the stream even if the write throws. A null stream returns false, but the
            // row already inserted is left in place.
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            // JavascriptInterface methods are called off the main thread, so the Toast is posted
            // to the UI thread.
            runOnUiThread {
                Toast.makeText(this@Giro, "Foto salva na galeria (Giro 360)", Toast.LENGTH_LONG).show()
            }
            // Any exception along the way, from decoding or I/O, makes getOrDefault return false.
            true
        }.getOrDefault(false)
    }
}
