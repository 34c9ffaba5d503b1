package com.cydanex.hub

import android.app.Application
import com.cydanex.hub.data.ShadowData

class HubApp : Application() {
    override fun onCreate() {
        // Runs once per process before any activity, so ShadowData is set up before MainActivity
        // uses it.
        super.onCreate()
        // O hub sempre fala com o mesmo servidor, fixo e invisível pro usuário.
        ShadowData.init(this, "https://backend.example")
    }
}
