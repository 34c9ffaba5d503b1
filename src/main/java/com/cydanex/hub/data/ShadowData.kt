/*
 * Sets up the app-wide Shadow services once per process: the session first, then the API and
 * install manager, plus the updater for a real backend. An apiBase that is blank after trimming
 * selects the offline demo path. Otherwise the app's own version code is read and passed to
 * HttpApi, whose client is shared by the install manager and the updater.
 */
package com.cydanex.hub.data

import android.app.Application
import android.os.Build

import com.cydanex.hub.core.Shadow

/**
 * Inicializador único. Escolhe o backend real (HTTP) ou a demonstração (sem
 * rede) conforme [apiBase] esteja preenchido ou vazio.
 */
object ShadowData {

    private var pronto = false

    @Synchronized
    fun init(app: Application, apiBase: String) {
        // Calls are serialized by @Synchronized, so repeat or concurrent calls after a successful
        // run return without rebuilding anything.
        if (pronto) return
        val sessao = SessionImpl(app)
        Shadow.session = sessao
        val base = apiBase.trim()
        if (base.isEmpty()) {
            // On this path Shadow.updater is never assigned.
            Shadow.demo = true
            Shadow.api = DemoApi(app, sessao)
            Shadow.installs = InstallManagerImpl(app, null)
        } else {
            val vc = runCatching {
                val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                else @Suppress("DEPRECATION") pi.versionCode.toLong()
            }.getOrDefault(0L)
            val api = HttpApi(base, sessao, vc)
            Shadow.demo = false
            Shadow.api = api
            Shadow.installs = InstallManagerImpl(app, api.client)
            Shadow.updater = HubUpdater(app, api.client)
        }
        // The flag is set only at the end, so if any constructor above throws, a later call runs
        // the whole setup again.
        pronto = true
    }
}
