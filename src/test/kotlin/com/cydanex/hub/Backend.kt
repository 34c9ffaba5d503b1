package com.cydanex.hub

import androidx.test.core.app.ApplicationProvider
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.data.ShadowData
import java.net.URI
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import stubs.backend.BackendStub

/**
 * O substituto do backend (stubs/backend) para os testes: sobe uma vez por JVM na porta da
 * propriedade shadowhub.api (o Surefire a define; se outro `mvn test` desta máquina já a ocupa, numa
 * porta livre) e, a cada teste, zera o estado dele e monta o app de novo pelo HubApp deste teste (o
 * Robolectric recria o HubApp, mas ShadowData e Shadow são estáticos e guardariam o do teste anterior).
 */
object Backend {
    val stub: BackendStub by lazy {
        val porta = URI(System.getProperty("shadowhub.api").orEmpty().ifBlank { "http://localhost:18765" }).port
        (runCatching { BackendStub(porta) }.getOrNull() ?: BackendStub(0)).iniciar()
    }

    /** [demo] = sem backend (DemoApi); [hub] = o /config anuncia a versão nova do hub (só o teste do autoatualizador). */
    fun reiniciar(demo: Boolean = false, hub: Boolean = false) {
        val api = if (demo) "" else stub.base
        if (!demo) {
            stub.zerar()
            stub.anunciarHub = hub
        }
        ShadowData::class.java.getDeclaredField("pronto").apply { isAccessible = true }.setBoolean(null, false)
        Shadow.updater = null
        // O HubApp lê o endereço da propriedade, como na partida do app.
        val antes = System.getProperty("shadowhub.api")
        System.setProperty("shadowhub.api", api)
        try {
            ApplicationProvider.getApplicationContext<HubApp>().onCreate()
        } finally {
            if (antes == null) System.clearProperty("shadowhub.api") else System.setProperty("shadowhub.api", antes)
        }
    }

    /** Só o teste paga: marca a cobrança `paid` no substituto, que tira dela o plano da conta. */
    fun pagar(chargeId: String) = synchronized(stub) {
        stub.cobrancas.first { it.v.id == chargeId }.let { it.v = it.v.copy(status = "paid", paidAt = System.currentTimeMillis()) }
    }

    /** [reiniciar] antes de cada teste; use com order menor que a da regra do Compose, que abre a tela. */
    fun regra(demo: Boolean = false, hub: Boolean = false) = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                reiniciar(demo, hub)
                base.evaluate()
            }
        }
    }
}
