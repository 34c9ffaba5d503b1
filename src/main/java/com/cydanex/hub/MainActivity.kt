package com.cydanex.hub

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.ui.ShadowTheme

class MainActivity : ComponentActivity() {
    private var sharedLog: Uri? by mutableStateOf(null)

    // Grupo + código de uma liberação vinda do link mágico — o Compose mostra
    // a caixinha de confirmação.
    private var liberacao: Pair<String, String>? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars are transparent with the dark style, so content draws behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // Null only on a fresh start. After recreation, the intent already read would otherwise be
        // handled a second time.
        if (savedInstanceState == null) {
            // Aberto pela lista de recentes: o intent é o antigo, então NÃO relê
            // (senão repetiria o compartilhamento ou o link mágico).
            val veioDoHistorico =
                ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
            if (!veioDoHistorico) readShare(intent)
        }

        setContent {
            ShadowTheme {
                // Fluxo do primeiro uso: aviso mostrado UMA vez e lembrado
                val prefs = remember { getSharedPreferences("hub", MODE_PRIVATE) }
                // Read once per composition. onAceitar saves the flag and flips this state, so
                // HubRoot appears without a restart.
                var avisado by remember {
                    mutableStateOf(prefs.getBoolean("aviso_vazamento_visto", false))
                }
                if (avisado) {
                    HubRoot(
                        sharedLog = sharedLog,
                        onSharedLogConsumed = { sharedLog = null },
                        liberacao = liberacao,
                        onLiberacaoConsumed = { liberacao = null },
                    )
                } else {
                    PrimeiroAviso(
                        onAceitar = {
                            prefs.edit().putBoolean("aviso_vazamento_visto", true).apply()
                            avisado = true
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the intent property pointing at the newest intent rather than the launch one.
        setIntent(intent)
        readShare(intent)
    }

    override fun onResume() {
        super.onResume()
        // sonda de novo os apps instalados
        Shadow.installs.refresh()
        // checa nova versão a cada volta à tela
        Shadow.updater?.check()
    }

    private fun readShare(intent: Intent?) {
        // 1) link mágico: shadowhub://liberar?g=&c= → caixinha de confirmação
        if (intent?.action == Intent.ACTION_VIEW) {
            val uri = intent.data ?: return
            if (uri.scheme == "shadowhub" && uri.host == "liberar") {
                val g = uri.getQueryParameter("g").orEmpty()
                val c = uri.getQueryParameter("c").orEmpty()
                // Valida o formato do que vem do link (vindo de fora, não
                // confio): grupo é um rótulo curto e sem espaço; código tem
                // formato gerado. Se não bate, descarta SEM mostrar a caixinha.
                if (g.matches(Regex("[a-z0-9][a-z0-9_-]{1,39}")) &&
                    c.matches(Regex("[A-Za-z0-9-]{6,20}"))
                ) {
                    liberacao = g to c
                }
                // Consome o link, para o mesmo intent não abrir a caixinha de novo.
                intent.data = null
            }
            // Every VIEW intent stops here, even one with another scheme, so it never reaches the
            // share branch.
            return
        }
        // 2) log compartilhado por outro app
        if (intent?.action != Intent.ACTION_SEND) return
        // A SEND without EXTRA_STREAM leaves any earlier sharedLog untouched.
        val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
        sharedLog = stream
    }
}
