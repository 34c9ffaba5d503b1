/*
 * Checks that Routes builds navigation paths: the log query is appended only when a log is given,
 * and both the log URI and a conversation id containing a slash are percent-encoded.
 */
package com.cydanex.hub.core.nav

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoutesTest {
    @Test
    fun bugCodificaOLogSoQuandoHa() {
        assertEquals("jogo/g1/bug", Routes.bug("g1"))
        assertEquals("jogo/g1/bug?log=content%3A%2F%2Fx%2Flog.txt", Routes.bug("g1", "content://x/log.txt"))
        assertEquals("comunidade/a%2Fb", Routes.comunidadeConversa("a/b"))
    }
}
