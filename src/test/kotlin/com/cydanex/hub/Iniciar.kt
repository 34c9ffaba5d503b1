package com.cydanex.hub

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Lançador (não é um teste): sobe o backend substituto (stubs/backend), abre o app no Robolectric
 * como o host faz (HubApp pelo manifesto, depois MainActivity, com shadowhub.api apontando para o
 * substituto), salva a primeira tela em target/primeira-tela.png e imprime os textos dela.
 * Uso: mvn -q test -Dtest=Iniciar
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    @Test
    fun iniciar() {
        regra.waitForIdle()
        val janela = regra.activity.window
        val tela = Bitmap.createBitmap(janela.decorView.width, janela.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(janela, tela, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/primeira-tela.png").outputStream().use { tela.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun textos(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::textos)
        textos(regra.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }
}
