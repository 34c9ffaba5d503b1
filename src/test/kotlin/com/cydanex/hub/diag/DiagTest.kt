package com.cydanex.hub.diag

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cydanex.hub.Backend
import com.cydanex.hub.aceitarAviso
import com.cydanex.hub.entrarComConta
import com.cydanex.hub.regraDoApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagTest {
    @get:Rule(order = 0) val backend = Backend.regra()
    @get:Rule(order = 1) val regra = regraDoApp()

    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @Test
    fun diag() {
        val env = regra.javaClass.getDeclaredField("environment").apply { isAccessible = true }.get(regra)
        var c: Class<*> = env.javaClass
        while (c.declaredFields.none { it.name == "composeIdlingResource" }) c = c.superclass
        val res = c.getDeclaredField("composeIdlingResource").apply { isAccessible = true }.get(env)
        val m = res.javaClass.getMethod("getDiagnosticMessageIfBusy")
        val fs = res.javaClass.declaredFields.filter { it.name.startsWith("had") }.onEach { it.isAccessible = true }
        regra.aceitarAviso()
        entrarComConta()
        regra.onNode(hasText("Perfil") and hasClickAction()).performClick()
        regra.waitUntilAtLeastOneExists(hasContentDescription("Ajustes"), 20_000)
        regra.onNode(hasContentDescription("Ajustes") and hasClickAction()).performClick()
        regra.waitUntilAtLeastOneExists(hasText("Trocar senha") and hasClickAction(), 20_000)
        println("DIAG ajustes")
        Thread {
            repeat(5) {
                Thread.sleep(4000)
                println("DIAG t=${regra.mainClock.currentTime} busy=${runCatching { m.invoke(res) }.getOrElse { it.toString() }} " + fs.joinToString { it.name + "=" + it.get(res) })
                var rc: Class<*> = env.javaClass
                while (rc.declaredFields.none { it.name == "composeRootRegistry" }) rc = rc.superclass
                val reg = rc.getDeclaredField("composeRootRegistry").apply { isAccessible = true }.get(env) as androidx.compose.ui.test.ComposeRootRegistry
                reg.getRegisteredComposeRoots().forEach { r -> val v = r.view; println("DIAG root ${v.javaClass.simpleName} att=${v.isAttachedToWindow} lr=${v.isLayoutRequested} w=${v.width} h=${v.height} vis=${v.windowVisibility} pend=${r.hasPendingMeasureOrLayout} focus=${v.hasWindowFocus()}") }
            }
            Runtime.getRuntime().halt(3)
        }.apply { isDaemon = true }.start()
        regra.onNode(hasText("Trocar senha") and hasClickAction()).performScrollTo().performClick()
        println("DIAG aberto")
        regra.waitUntilAtLeastOneExists(hasSetTextAction() and hasText("Senha atual"), 20_000)
        println("DIAG campo")
    }
}
