package com.cydanex.hub

import android.app.Application
import com.cydanex.hub.data.ShadowData

class HubApp : Application() {
    override fun onCreate() {
        // Runs once per process before any activity, so ShadowData is set up before MainActivity
        // uses it.
        super.onCreate()
        // O servidor fixo é o padrão; a propriedade shadowhub.api (testes, execuções locais) troca o
        // endereço, e vazia escolhe a demonstração.
        ShadowData.init(this, System.getProperty("shadowhub.api") ?: "https://backend.example")
    }
}
