/*
 * Exercises HttpApi against the stub backend from the Backend rule. Registration, login, logout
 * and profile reads all update the shared Shadow.session, and a second SessionImpl shows that the
 * session persists. An error body becomes an ApiException carrying a code and an HTTP status. A
 * token the stub refuses clears the session, and demo mode still registers a user.
 */
package com.cydanex.hub.data

import androidx.test.core.app.ApplicationProvider
import com.cydanex.hub.Backend
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.api.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HttpApiTest {
    @get:Rule val backend = Backend.regra()

    /**
     * Runs the suspending block to completion and returns what it threw as an ApiException. If the
     * block succeeds, exceptionOrNull() gives null and the cast itself throws, so the test fails.
     */
    private fun erro(bloco: suspend () -> Unit): ApiException =
        runCatching { runBlocking { bloco() } }.exceptionOrNull() as ApiException

    @Test
    fun cadastroEEntradaPeloStub() = runBlocking {
        assertTrue(Shadow.api is HttpApi)
        Shadow.api.register("ana@exemplo.com", "segredo1", "Ana", "Silva")
        // Registering also signs in: the first and last name given here become the username
        // ana_silva.
        assertEquals("ana_silva", Shadow.session.user.value?.username)
        Shadow.api.logout()
        assertFalse(Shadow.session.isLoggedIn)
        val r = Shadow.api.login("ana@exemplo.com", "segredo1")
        assertEquals(r.token, Shadow.session.token)
        assertEquals("ana@exemplo.com", Shadow.api.me().email)
        // A sessão sobrevive a uma nova partida: outra SessionImpl lê o mesmo usuário e token.
        val nova = SessionImpl(ApplicationProvider.getApplicationContext())
        assertEquals(r.token to "ana_silva", nova.token to nova.user.value?.username)
    }

    @Test
    fun corpoDeErroViraApiException() {
        runBlocking { Shadow.api.register("ana@exemplo.com", "segredo1", "Ana", "Silva") }
        // The same email with another password and surname must be refused as a duplicate, with
        // code email_taken and status 409.
        val e = erro { Shadow.api.register("ana@exemplo.com", "outra123", "Ana", "Souza") }
        assertEquals("email_taken" to 409, e.code to e.httpStatus)
    }

    @Test
    fun tokenRecusadoEncerraASessao() {
        runBlocking { Shadow.api.register("ana@exemplo.com", "segredo1", "Ana", "Silva") }
        // After Backend.stub.zerar() the saved token is no longer accepted. The next authenticated
        // call must fail with auth_required, and HttpApi must drop the token.
        Backend.stub.zerar()
        assertEquals("auth_required", erro { Shadow.api.me() }.code)
        assertNull(Shadow.session.token)
    }

    @Test
    fun demoRespondeSemRede() = runBlocking {
        // After restarting the backend with demo = true, Shadow.demo is set and registration still
        // produces the same username.
        Backend.reiniciar(demo = true)
        assertTrue(Shadow.demo)
        Shadow.api.register("ana@exemplo.com", "segredo1", "Ana", "Silva")
        assertEquals("ana_silva", Shadow.session.user.value?.username)
    }
}
