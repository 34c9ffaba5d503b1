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
 * propriedade shadowhub.api (o Surefire a define) e, a cada teste, zera o estado dele e monta o app
 * de novo pelo HubApp deste teste (o Robolectric recria o HubApp, mas ShadowData e Shadow são
 * estáticos e guardariam o do teste anterior).
 */
object Backend {
    val endereco: String = System.getProperty("shadowhub.api").orEmpty().ifBlank { "http://localhost:18765" }
    val stub: BackendStub by lazy { BackendStub(URI(endereco).port).iniciar() }

    /** [api] vazio = demonstração; [hub] = o /config anuncia a versão nova do hub (só o teste do autoatualizador). */
    fun reiniciar(api: String = endereco, hub: Boolean = false) {
        if (api.isNotBlank()) {
            stub.zerar()
            stub.anunciarHub = hub
        }
        ShadowData::class.java.getDeclaredField("pronto").apply { isAccessible = true }.setBoolean(null, false)
        Shadow.updater = null
        val antes = System.getProperty("shadowhub.api")
        System.setProperty("shadowhub.api", api)
        try {
            ApplicationProvider.getApplicationContext<HubApp>().onCreate()
        } finally {
            if (antes == null) System.clearProperty("shadowhub.api") else System.setProperty("shadowhub.api", antes)
        }
    }

    /** [reiniciar] antes de cada teste; use com order menor que a da regra do Compose, que abre a tela. */
    fun regra(api: String = endereco, hub: Boolean = false) = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                reiniciar(api, hub)
                base.evaluate()
            }
        }
    }
}
