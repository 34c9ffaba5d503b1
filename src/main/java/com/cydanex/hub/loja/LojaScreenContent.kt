package com.cydanex.hub.loja

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.ui.Async

@Composable
internal fun BoxScope.LojaScreenContent(
    tela: Tela,
    userState: State<User?>,
    nav: NavHostController,
    vm: CatalogoVm,
    columns: Int,
    rank: Int,
) {
        // The content lambda is remembered and rebuilt only when one of these keys changes, so
        // anything it captures must be among them.
        LazyColumn(modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = tela.side + 16.dp, end = tela.side + 16.dp,
                                                   bottom = 28.dp),
                    content = remember<LazyListScope.() -> Unit>(userState, nav, vm, tela, columns, rank) { {

                        item(key = "topo") {
                            // Read the value inside the item so the header follows login changes.
                            // The State object is a key, but it does not change identity when its
                            // value changes.
                            UserTopoItem(userState, nav)
                        }
                        // Modo demonstração.
                        if (Shadow.demo) item(key = "demo") { FaixaDemo() }

                        // Aviso do app (opcional).
                        vm.config?.announcement?.trim()?.takeIf { it.isNotEmpty() }?.let { av ->
                            item(key = "aviso") { AvisoItem(av) }
                        }

                        when (val catalog = vm.games) {
                            is Async.Loading -> item(key = "carregando") { EsqueletoItem(tela, columns) }
                            is Async.Err -> item(key = "erro") { ErrorItem(catalog, vm) }
                            is Async.Ok -> {
                                val lista = catalog.data
                                val fixados = lista.filter { it.pinned }
                                // Lançamentos não destacados nem fixados entram em "em breve"; o
                                // destacado também, quando um fixado toma a vitrine.
                                val emBreve = lista.filter { g ->
                                    g.status == "em_breve" && !g.pinned && !(g.featured && fixados.isEmpty()) }
                                // This drops every "em_breve" game, so pinned ones appear only in the
                                // showcase and featured ones there or in "em breve".
                                val cartaz = lista.filter { g -> g.status != "em_breve" }

                                // Vitrine = fixados; sem fixado, os em beta ou destacados; senão o primeiro do cartaz.
                                // Any pinned game takes over the showcase, and beta and featured
                                // games are then ignored.
                                val baseVitrine = fixados.ifEmpty {
                                    lista.filter { it.emBeta() || it.featured }
                                }
                                // The fallback draws only from the games on display, so a catalog
                                // made up entirely of plain "em_breve" games shows no showcase.
                                val destaques = baseVitrine.ifEmpty { cartaz.take(1) }

                                if (destaques.isNotEmpty()) item(key = "destaque") {
                                    DestaquesItem(destaques, tela, rank, nav)
                                }

                                if (emBreve.isNotEmpty()) item(key = "em-breve") { EmBreveSection(emBreve, nav)(this) }

                                // Busca e categoria filtram só a grade abaixo; vitrine e "em breve" ficam.
                                item(key = "busca") { BarraBuscaCatalogo(vm.busca, vm::aplicarBusca) }
                                val generos = cartaz.map { it.genre }.filter { it.isNotBlank() }.distinct()
                                if (generos.isNotEmpty()) item(key = "filtros") { FiltrosCatalogo(generos, vm.categoria, vm::aplicarCategoria) }
                                val visiveis = cartaz.filter(vm::combina)
                                // An empty catalog or filter leaves the sections below empty, so only
                                // this placeholder shows.
                                if (visiveis.isEmpty()) item(key = "vazio") { Vazio(modifier = Modifier.padding(horizontal = 24.dp)) }

                                // Biblioteca — divide o catálogo pelo rank: os liberados ficam em
                                // "Disponíveis", os demais em "Exclusivos". Mais recentes primeiro.
                                val ordem = RecentFirstComparator()
                                // The minRank split is exclusive, so every game on display lands
                                // in exactly one of the two sections.
                                val disponiveis = visiveis.filter { it.minRank <= rank }.sortedWith(ordem)
                                val exclusivos = visiveis.filter { it.minRank > rank }.sortedWith(ordem)
                                if (disponiveis.isNotEmpty()) {
                                    item(key = "titulo-disponiveis") { CabecalhoSecao("Disponíveis", "relevância") }
                                    // chunked throws if columns is below 1. For example, 7 games
                                    // in 3 columns become rows of 3, 3 and 1, and the last row is
                                    // padded with 2 spacers.
                                    val linhas = disponiveis.chunked(columns)
                                    // Each row is keyed by its first game's id, so rows get new
                                    // keys whenever the column count changes and items regroup.
                                    items(linhas.size, ItemKeyAdapter({ "linha-${it.first().id}" }, linhas),
                                          ItemContentTypeAdapter({ "linha" }, linhas)) { GameRowItemContent(linhas, columns, rank, nav)(this, it) }
                                }

                                if (exclusivos.isNotEmpty()) {
                                    item(key = "titulo-exclusivos") { CabecalhoSecao("Exclusivos", "para posições altas") }
                                    val linhas = exclusivos.chunked(columns)
                                    // The separate prefix keeps these row keys apart from the
                                    // "Disponíveis" row keys in the same list.
                                    items(linhas.size, ItemKeyAdapter({ "linha-exclusiva-${it.first().id}" }, linhas),
                                          ItemContentTypeAdapter({ "linha" }, linhas)) { GameRowItemContent(linhas, columns, rank, nav)(this, it) }
                                }

                                // Planos — só quando o rank é 0.
                                if (rank == 0) item(key = "planos") { ConvitePlanosItem(nav) }
                            }
                        }
                                                                            } })
}
