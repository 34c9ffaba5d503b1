// Substituto do backend do Shadow Hub (stubs/backend): faz as vezes do servidor de verdade, que não
// está disponível aqui — contas, perfis, catálogo, downloads, avaliações, comunidade, bugs, pedidos
// de port e cobrança — nos mesmos caminhos que data/HttpApi.kt usa (tabela no topo daquele arquivo).
// Estado só em memória; o catálogo vem de catalogo.json. Entrar e cobrar são simulações simples: Pix
// e internacional ficam `pending` até vencer, cartão fica `pending`; nada aqui marca uma cobrança paga
// (só os testes, em [cobrancas]) e o plano da conta sai das cobranças pagas. As regras são as do app
// e do DemoApi.
package stubs.backend

import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.model.CardSubscription
import com.cydanex.hub.core.model.Charge
import com.cydanex.hub.core.model.CommunityLike
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.model.CommunityThread
import com.cydanex.hub.core.model.AuthResult
import com.cydanex.hub.core.model.BugReport
import com.cydanex.hub.core.model.DownloadPart
import com.cydanex.hub.core.model.DownloadTicket
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.GameSummary
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.model.PortRequest
import com.cydanex.hub.core.model.ProfilePatch
import com.cydanex.hub.core.model.RatingSummary
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.ReviewPage
import com.cydanex.hub.core.model.Subscription
import com.cydanex.hub.core.model.User
import com.cydanex.hub.core.model.UserMini
import com.cydanex.hub.core.model.UserStats
import com.cydanex.hub.data.Anexo
import com.cydanex.hub.data.Validar
import com.cydanex.hub.data.shadowJson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/** [porta] 0 = uma porta livre qualquer; [base] diz qual. */
class BackendStub(porta: Int) {
    private val servidor = HttpServer.create(InetSocketAddress("localhost", porta), 0)
    val base = "http://localhost:${servidor.address.port}"
    private val apks = Apks(Files.createTempDirectory("stub-apks").toFile())
    private val sorteio = SecureRandom()

    // ----- Catálogo (catalogo.json) ---------------------------------------------
    private val raiz = shadowJson.parseToJsonElement(
        File(PASTA, "catalogo.json").readText().replace("{base}", base)).jsonObject
    private fun <T> ler(ser: KSerializer<T>, chave: String) = shadowJson.decodeFromJsonElement(ser, raiz[chave]!!)
    val config: AppConfig = ler(AppConfig.serializer(), "config")
    val planos: List<Plan> = ler(ListSerializer(Plan.serializer()), "plans")
    val jogos: List<Game> = ler(ListSerializer(Game.serializer()), "games")
    /** Códigos de liberação de cada versão com `gate`. */
    private val liberacoes = ler(MapSerializer(String.serializer(), ListSerializer(String.serializer())), "liberacoes")
    /** Jogos fixados e destacados na vitrine da loja. */
    private val vitrine = ler(MapSerializer(String.serializer(), ListSerializer(String.serializer())), "vitrine")
    /** Endereço de download de cada versão `external`, dado no ticket. */
    private val externos = ler(MapSerializer(String.serializer(), String.serializer()), "externos")

    /** Falso: o /config não anuncia versão nova do hub. */
    @Volatile var anunciarHub = true

    // ----- Estado em memória -----------------------------------------------------
    class Conta(val id: String, val email: String, var senha: String, var username: String,
                var firstName: String, var lastName: String, val createdAt: Long) {
        var bio = ""; var accent = "#9B6CFF"; var favoriteGameId: String? = null
        var avatar: String? = null; var capa: String? = null
        var termosEm: Long? = null
        val baixados = HashSet<String>()
    }
    class Avaliacao(val id: String, val gameId: String, val userId: String, var stars: Int, var text: String,
                    var versionName: String?, val createdAt: Long, var updatedAt: Long? = null)
    class Post(val id: String, val gameId: String, val parentId: String?, val text: String, val createdAt: Long,
               val userId: String?, val pinned: Boolean = false) {
        var apagado = false
        val curtidas = HashSet<String>()
        val denuncias = HashMap<String, String>()
    }
    /** Registro de um usuário: cobrança, assinatura no cartão, pedido de port ou bug. */
    class De<T>(val userId: String, var v: T)

    val contas = ArrayList<Conta>()
    private val tokens = HashMap<String, String>()
    private val avaliacoes = ArrayList<Avaliacao>()
    private val posts = ArrayList<Post>()
    val silenciados = HashSet<String>()
    val cobrancas = ArrayList<De<Charge>>()
    private val cartoes = ArrayList<De<CardSubscription>>()
    private val pedidos = ArrayList<De<PortRequest>>()
    private val bugs = ArrayList<De<BugReport>>()
    /** Arquivos enviados (avatar, capa, log, captura): id -> bytes, servidos em /media/{id}. */
    val midia = HashMap<String, ByteArray>()
    private var ultimo = 0L

    init { zerar() }

    /** Volta ao estado inicial: sem contas, só o aviso fixado de cada jogo. */
    @Synchronized
    fun zerar() {
        listOf(contas, tokens.keys, avaliacoes, posts, silenciados, cobrancas, cartoes, pedidos, bugs, midia.keys)
            .forEach { it.clear() }
        anunciarHub = true
        jogos.forEach { posts += Post(id("m_"), it.id, null, "Bem-vindos à comunidade de ${it.title}!", agora(), null, pinned = true) }
    }

    fun iniciar() = apply { servidor.executor = Executors.newFixedThreadPool(8); servidor.start() }
    fun parar() = servidor.stop(0)

    // ----- Comum -------------------------------------------------------------------
    /** Relógio que sempre avança, para a paginação por data não empatar. */
    @Synchronized private fun agora() = maxOf(System.currentTimeMillis(), ultimo + 1).also { ultimo = it }
    private fun id(prefixo: String, n: Int = 6) = prefixo + HexFormat.of().formatHex(ByteArray(n).also(sorteio::nextBytes))

    private fun naoEncontrado(oQue: String) = erro("not_found", "$oQue não foi encontrado.", 404)
    private fun Pedido.euOuNulo(): Conta? = tokens[token]?.let { t -> contas.find { it.id == t } }
    private fun Pedido.eu(msg: String = "Entre na sua conta para continuar.") =
        euOuNulo() ?: throw erro("auth_required", msg, 401)
    private fun jogo(id: String) = jogos.find { it.id == id } ?: throw naoEncontrado("O jogo")
    /** A assinatura vem da cobrança paga mais nova: vale o período do plano desde o pagamento. */
    private fun assinatura(c: Conta): Subscription? {
        val ch = cobrancas.filter { it.userId == c.id && it.v.status == "paid" }.maxByOrNull { it.v.paidAt ?: 0 }?.v ?: return null
        val p = planos.first { it.id == ch.planId }
        val ate = (ch.paidAt ?: 0) + p.periodDays * 86_400_000L
        return if (ate > System.currentTimeMillis()) Subscription(p.id, p.rank, "active", ch.paidAt, ate) else null
    }
    private fun plano(c: Conta): Plan? = assinatura(c)?.let { s -> planos.find { it.id == s.planId } }
    private fun rank(c: Conta) = plano(c)?.rank ?: 0
    private fun url(midiaId: String?) = midiaId?.let { "$base/media/$it" }
    private fun guardar(bytes: ByteArray) = id("f_").also { midia[it] = bytes }

    private fun paraUser(c: Conta, proprio: Boolean): User {
        val pl = plano(c)
        val nAval = avaliacoes.count { it.userId == c.id }
        val nBugs = bugs.count { it.userId == c.id }
        val xp = nAval * 20 + nBugs * 30 + c.baixados.size * 5
        return User(
            id = c.id, email = if (proprio) c.email else null, username = c.username, firstName = c.firstName,
            lastName = c.lastName, bio = c.bio, avatarUrl = url(c.avatar), coverUrl = url(c.capa), accent = c.accent,
            favoriteGameId = c.favoriteGameId, createdAt = c.createdAt, planId = pl?.id ?: "free", rank = pl?.rank ?: 0,
            role = pl?.role ?: "Membro", level = xp / 100 + 1, xp = xp % 100,
            stats = UserStats(nAval, nBugs, 0, c.baixados.size),
            subscription = if (!proprio) null
            else assinatura(c) ?: Subscription(),
            leakTermsAcceptedAt = if (proprio) c.termosEm else null,
        )
    }
    private fun mini(c: Conta) = paraUser(c, false).let { UserMini(c.id, c.username, it.displayName, it.avatarUrl, it.rank, it.planId) }

    private fun paraReview(a: Avaliacao, eu: Conta?) = Review(a.id, a.gameId, mini(contas.first { it.id == a.userId }),
        a.stars, a.text, a.versionName, a.createdAt, a.updatedAt, mine = eu?.id == a.userId)

    private fun nota(gameId: String): RatingSummary {
        val s = avaliacoes.filter { it.gameId == gameId }.map { it.stars }
        if (s.isEmpty()) return RatingSummary()
        return RatingSummary(s.sum().toFloat() / s.size, s.size, (1..5).map { n -> s.count { it == n } })
    }

    private fun paraPost(m: Post, eu: Conta?) = CommunityPost(
        id = m.id, gameId = m.gameId, parentId = m.parentId, text = m.text, createdAt = m.createdAt,
        author = contas.find { it.id == m.userId }?.let(::mini) ?: OFICIAL, official = m.userId == null,
        pinned = m.pinned, likes = m.curtidas.size, likedByMe = eu?.id in m.curtidas,
        replyCount = posts.count { it.parentId == m.id && !it.apagado }, mine = eu != null && m.userId == eu.id,
    )

    private fun visivel(postId: String): Post {
        val m = posts.find { it.id == postId && !it.apagado } ?: throw naoEncontrado("A mensagem")
        if (m.parentId != null && posts.none { it.id == m.parentId && !it.apagado }) throw naoEncontrado("A mensagem")
        return m
    }

    /** Cobrança pendente que passou da validade vence. */
    private fun acertar(c: De<Charge>) = c.also {
        if (it.v.status == "pending" && System.currentTimeMillis() > it.v.expiresAt) it.v = it.v.copy(status = "expired")
    }

    /** Planos de rank >= 3 pedem o aceite do aviso de vazamento antes. */
    private fun planoPago(planId: String, c: Conta): Plan {
        val p = planos.find { it.id == planId } ?: throw naoEncontrado("O plano")
        if (p.priceCents <= 0) throw Validar.erro("O plano Gratuito não precisa de pagamento.")
        if (p.rank >= 3 && c.termosEm == null) {
            throw erro("terms_required", "Aceite o aviso de vazamento antes de assinar este plano.", 403)
        }
        return p
    }

    private fun tamanho(texto: String?, max: Int, vazio: String, longo: String): String {
        val t = texto.orEmpty().trim()
        if (t.isEmpty() && vazio.isNotEmpty()) throw Validar.erro(vazio)
        if (t.length > max) throw Validar.erro(longo)
        return t
    }

    private fun imagem(pd: Pedido, limite: Long, oQue: String): String {
        val bytes = pd.partes["file"]?.bytes ?: throw Validar.erro("Escolha uma imagem.")
        if (bytes.size > limite) throw Validar.erro("$oQue pode ter no máximo ${limite / 1_048_576} MB.")
        Anexo.tipoImagem(bytes)
        return guardar(bytes)
    }

    // ----- Rotas -------------------------------------------------------------------
    private fun <T> j(ser: KSerializer<T>, v: T) = shadowJson.encodeToString(ser, v)
    private val user = User.serializer()
    private val nada = "{}"

    private val rotas: List<Pair<Regex, Pedido.() -> String>> = listOf(
        r("GET /config") {
            val hub = if (anunciarHub) apks.apk("com.cydanex.hub", config.latestAppVersionCode.toLong(), config.latestAppVersionName ?: "") else null
            j(AppConfig.serializer(), if (hub == null) config.copy(latestAppVersionCode = 0)
            else config.copy(appUpdateUrl = "$base/files/${hub.name}", appUpdateSha256 = Apks.sha256(hub)))
        },
        // --- Contas
        r("POST /auth/register") {
            val email = Validar.email(s("email").orEmpty())
            val nome = Validar.nome(s("firstName").orEmpty())
            val sobrenome = Validar.sobrenome(s("lastName").orEmpty())
            Validar.senhaNova(s("password").orEmpty())
            if (contas.any { it.email == email }) {
                throw erro("email_taken", "Já existe uma conta com esse e-mail. Entre com ela ou use outro e-mail.", 409)
            }
            val b = Validar.usernameBase(nome, sobrenome)
            var nomeUsuario = b
            var n = 2
            while (contas.any { it.username == nomeUsuario }) nomeUsuario = b + n++
            val c = Conta(id("u_"), email, s("password")!!, nomeUsuario, nome, sobrenome, agora())
            contas += c
            j(AuthResult.serializer(), AuthResult(id("t_", 24).also { tokens[it] = c.id }, paraUser(c, true)))
        },
        r("POST /auth/login") {
            val email = Validar.email(s("email").orEmpty())
            Validar.senhaDigitada(s("password").orEmpty())
            val c = contas.find { it.email == email }?.takeIf { it.senha == s("password") }
                ?: throw erro("invalid_credentials", "E-mail ou senha incorretos.", 401)
            j(AuthResult.serializer(), AuthResult(id("t_", 24).also { tokens[it] = c.id }, paraUser(c, true)))
        },
        r("POST /auth/logout") { tokens.remove(token); nada },
        r("POST /auth/password") {
            val c = eu()
            Validar.senhaNova(s("newPassword").orEmpty())
            if (s("oldPassword") != c.senha) throw erro("invalid_credentials", "A senha atual está incorreta.", 401)
            c.senha = s("newPassword")!!
            nada
        },
        r("POST /me/terms") {
            val c = eu()
            if (i("version") != config.leakTermsVersion) {
                throw Validar.erro("O aviso de vazamento foi atualizado. Abra de novo para ler a versão atual.")
            }
            if (c.termosEm == null) c.termosEm = agora()
            j(user, paraUser(c, true))
        },
        r("GET /me") { j(user, paraUser(eu(), true)) },
        r("PATCH /me") {
            val c = eu()
            val patch = shadowJson.decodeFromJsonElement(ProfilePatch.serializer(), corpo)
            // Confere tudo antes de mudar qualquer campo.
            val nome = patch.firstName?.let(Validar::nome)
            val sobrenome = patch.lastName?.let(Validar::sobrenome)
            val username = patch.username?.let(Validar::username)
            if (username != null && contas.any { it.username == username && it.id != c.id }) {
                throw erro("username_taken", "Esse nome de usuário já está em uso. Escolha outro.", 409)
            }
            val bio = patch.bio?.let(Validar::bio)
            val cor = patch.accent?.let(Validar::cor)
            val favorito = patch.favoriteGameId?.let { if (it.isBlank()) "" else jogo(it).id }
            nome?.let { c.firstName = it }; sobrenome?.let { c.lastName = it }; username?.let { c.username = it }
            bio?.let { c.bio = it }; cor?.let { c.accent = it }; favorito?.let { c.favoriteGameId = it.ifEmpty { null } }
            j(user, paraUser(c, true))
        },
        r("POST /me/avatar") { val c = eu(); c.avatar = imagem(this, Anexo.LIMITE_AVATAR, "A foto de perfil"); j(user, paraUser(c, true)) },
        r("POST /me/cover") { val c = eu(); c.capa = imagem(this, Anexo.LIMITE_CAPA, "A capa"); j(user, paraUser(c, true)) },
        r("GET /users/{id}") {
            val c = contas.find { it.id == p[0] } ?: throw naoEncontrado("O usuário")
            j(user, paraUser(c, euOuNulo()?.id == c.id))
        },
        r("GET /users/{id}/reviews") {
            contas.find { it.id == p[0] } ?: throw naoEncontrado("O usuário")
            j(ListSerializer(Review.serializer()), avaliacoes.filter { it.userId == p[0] }.sortedByDescending { it.createdAt }
                .map { paraReview(it, euOuNulo()) })
        },
        // --- Catálogo
        r("GET /games") {
            j(ListSerializer(GameSummary.serializer()), jogos.map { g ->
                val n = nota(g.id)
                val atual = g.releases.filter { it.channel == "public" }.maxByOrNull { it.versionCode }
                GameSummary(
                    id = g.id, title = g.title, subtitle = g.subtitle, tag = g.tag, genre = g.genre, coverUrl = g.coverUrl,
                    bannerUrl = g.bannerUrl, packageName = g.packageName, status = g.status, ratingAvg = n.avg,
                    ratingCount = n.count, latestVersion = atual?.versionName.orEmpty(), updatedAt = g.updatedAt,
                    updatedVersion = atual?.versionName.orEmpty(), updatedCode = atual?.versionCode ?: 0,
                    sizeBytes = atual?.sizeBytes ?: 0,
                    channels = listOf("public", "beta", "alpha").filter { c -> g.releases.any { it.channel == c } },
                    minRank = g.releases.minOfOrNull { it.minRank } ?: 0, hasDataLinks = g.dataLinks.isNotEmpty(),
                    featured = g.id in vitrine["destacados"].orEmpty(), pinned = g.id in vitrine["fixados"].orEmpty(),
                )
            })
        },
        r("GET /games/{id}") {
            val eu = euOuNulo()
            j(Game.serializer(), jogo(p[0]).copy(rating = nota(p[0]),
                myReview = avaliacoes.find { it.gameId == p[0] && it.userId == eu?.id }?.let { paraReview(it, eu) }))
        },
        r("POST /games/{id}/releases/{rid}/download") {
            val g = jogo(p[0])
            val r = g.releases.find { it.id == p[1] } ?: throw naoEncontrado("A versão")
            val eu = euOuNulo()
            if (r.minRank > 0 || r.sealed) {
                if (eu == null) throw erro("auth_required", "Entre na sua conta para baixar esta versão.", 401)
                if (rank(eu) < r.minRank) {
                    val necessario = planos.find { it.rank >= r.minRank }?.name ?: "um plano superior"
                    throw erro("forbidden_rank", "Esta versão é para assinantes a partir do $necessario.", 403)
                }
                if (r.sealed && eu.termosEm == null) {
                    throw erro("terms_required", "Antes de baixar versões beta ou alpha, aceite o aviso de vazamento.", 403)
                }
            }
            if (r.gate && s("pass") !in liberacoes[r.id].orEmpty()) {
                throw erro("forbidden", "Código de liberação inválido.", 403)
            }
            eu?.baixados?.add(r.id)
            val apk = apks.apk(g.packageName, r.versionCode, r.versionName)
            j(DownloadTicket.serializer(), DownloadTicket(
                url = "$base/files/${apk.name}", fileName = "${g.id}-${r.versionName}.apk", sizeBytes = apk.length(),
                sha256 = Apks.sha256(apk), versionName = r.versionName, versionCode = r.versionCode, sealed = r.sealed,
                externalUrl = externos[r.id],
                parts = if (s("part") == "data") g.dataLinks.map { DownloadPart("data", it.label, it.url) } else emptyList(),
            ))
        },
        // --- Avaliações
        r("GET /games/{id}/reviews") {
            jogo(p[0])
            val todas = avaliacoes.filter { it.gameId == p[0] }.sortedByDescending { it.createdAt }
            val a = (query["cursor"]?.toIntOrNull() ?: 0).coerceIn(0, todas.size)
            val b = (a + PAGINA).coerceAtMost(todas.size)
            j(ReviewPage.serializer(), ReviewPage(todas.subList(a, b).map { paraReview(it, euOuNulo()) },
                if (b < todas.size) b.toString() else null))
        },
        r("PUT /games/{id}/review") {
            val c = eu("Entre na sua conta para avaliar.")
            jogo(p[0])
            val stars = i("stars") ?: 0
            if (stars !in 1..5) throw Validar.erro("Escolha de 1 a 5 estrelas.")
            val texto = tamanho(s("text"), 2000, "", "O comentário pode ter no máximo 2000 caracteres.")
            val a = avaliacoes.find { it.gameId == p[0] && it.userId == c.id }
                ?.apply { this.stars = stars; text = texto; versionName = s("versionName"); updatedAt = agora() }
                ?: Avaliacao(id("r_"), p[0], c.id, stars, texto, s("versionName"), agora()).also { avaliacoes += it }
            j(Review.serializer(), paraReview(a, c))
        },
        r("DELETE /games/{id}/review") {
            val c = eu()
            if (!avaliacoes.removeIf { it.gameId == p[0] && it.userId == c.id }) throw naoEncontrado("A sua avaliação")
            nada
        },
        // --- Comunidade
        r("GET /games/{id}/community") {
            jogo(p[0])
            val eu = euOuNulo()
            val tamanho = (query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
            val antes = query["before"]?.toLongOrNull()
            val raizes = posts.filter { it.gameId == p[0] && it.parentId == null && !it.apagado }.sortedByDescending { it.createdAt }
            val recentes = raizes.filter { !it.pinned }
            // Os fixados sobem só na primeira página; o corte por data olha só o histórico.
            val pagina = if (antes == null) (raizes.filter { it.pinned } + recentes).take(tamanho)
            else recentes.filter { it.createdAt < antes }.take(tamanho)
            val ultimo = pagina.lastOrNull { !it.pinned }
            val mais = if (ultimo != null) recentes.any { it.createdAt < ultimo.createdAt } else antes == null && recentes.isNotEmpty()
            j(CommunityPage.serializer(), CommunityPage(pagina.map { paraPost(it, eu) },
                if (mais) ultimo?.createdAt ?: (agora() + 1) else null, raizes.size, eu?.id in silenciados))
        },
        r("POST /games/{id}/community") {
            val c = eu("Entre na sua conta para escrever na comunidade.")
            jogo(p[0])
            if (c.id in silenciados) throw erro("community_muted", "Você foi silenciado na comunidade.", 403)
            val texto = tamanho(s("text"), 600, "Escreva a mensagem antes de enviar.", "A mensagem pode ter no máximo 600 caracteres.")
            val pai = s("parentId")
            if (pai != null && posts.none { it.id == pai && it.gameId == p[0] && it.parentId == null && !it.apagado }) {
                throw Validar.erro("A mensagem que você está respondendo não existe mais.")
            }
            val m = Post(id("m_"), p[0], pai, texto, agora(), c.id).also { posts += it }
            j(CommunityPost.serializer(), paraPost(m, c))
        },
        r("GET /community/{id}") {
            val m = visivel(p[0])
            if (m.parentId != null) throw naoEncontrado("A mensagem")
            val eu = euOuNulo()
            j(CommunityThread.serializer(), CommunityThread(paraPost(m, eu),
                posts.filter { it.parentId == m.id && !it.apagado }.sortedBy { it.createdAt }.map { paraPost(it, eu) }))
        },
        r("DELETE /community/{id}") {
            val c = eu()
            val m = visivel(p[0])
            if (m.userId != c.id) throw erro("forbidden", "Só quem escreveu a mensagem pode apagar.", 403)
            m.apagado = true
            nada
        },
        r("POST /community/{id}/like") {
            val c = eu("Entre na sua conta para curtir.")
            val m = visivel(p[0])
            val quer = b("like") ?: true
            if (quer) m.curtidas += c.id else m.curtidas -= c.id
            j(CommunityLike.serializer(), CommunityLike(m.curtidas.size, quer))
        },
        r("POST /community/{id}/report") {
            val c = eu("Entre na sua conta para denunciar.")
            visivel(p[0]).denuncias[c.id] = tamanho(s("reason"), 300, "", "O motivo pode ter no máximo 300 caracteres.")
            nada
        },
        // --- Planos e cobrança
        r("GET /plans") { j(ListSerializer(Plan.serializer()), planos) },
        r("POST /checkout") {
            val c = eu("Entre na sua conta para assinar.")
            val pl = planoPago(s("planId").orEmpty(), c)
            val intl = s("method") == "intl"
            val cid = id("c_").uppercase()
            val t = agora()
            val ch = Charge(cid, pl.id, pl.priceCents, "pending", if (intl) "" else "PIX-STUB-$cid", null, t, t + 30 * 60_000L,
                method = if (intl) "intl" else "pix", checkoutUrl = if (intl) "$base/pay/$cid" else null)
            cobrancas += De(c.id, ch)
            j(Charge.serializer(), ch)
        },
        r("GET /charges/{id}") {
            val c = eu()
            val ch = cobrancas.find { it.v.id == p[0] && it.userId == c.id } ?: throw naoEncontrado("A cobrança")
            j(Charge.serializer(), acertar(ch).v)
        },
        r("GET /card") { val c = eu(); j(CardSubscription.serializer().nullable, cartoes.find { it.userId == c.id }?.v) },
        r("POST /card") {
            val c = eu("Entre na sua conta para assinar.")
            val pl = planoPago(s("planId").orEmpty(), c)
            val email = Validar.email(s("payerEmail").orEmpty())
            val sid = id("s_")
            val sub = CardSubscription(sid, pl.id, pl.priceCents, "pending", "$base/pay/$sid", email, null, agora())
            cartoes.removeIf { it.userId == c.id }
            cartoes += De(c.id, sub)
            j(CardSubscription.serializer(), sub)
        },
        r("DELETE /card") {
            val c = eu()
            val sub = cartoes.find { it.userId == c.id && it.v.status != "cancelled" }
                ?: throw erro("not_found", "Você não tem assinatura no cartão ativa.", 404)
            sub.v = sub.v.copy(status = "cancelled")
            j(CardSubscription.serializer(), sub.v)
        },
        // --- Pedido de port
        r("GET /port-request") { val c = eu(); j(PortRequest.serializer().nullable, pedidos.find { it.userId == c.id }?.v) },
        r("POST /port-request") {
            val c = eu()
            val titulo = tamanho(s("gameTitle"), 120, "Diga qual jogo você quer ver portado.", "O nome do jogo pode ter no máximo 120 caracteres.")
            val plataforma = tamanho(s("platform"), 60, "Diga de qual plataforma é o jogo.", "A plataforma pode ter no máximo 60 caracteres.")
            val notas = tamanho(s("notes"), 2000, "", "As observações podem ter no máximo 2000 caracteres.")
            if (rank(c) < 5) throw erro("forbidden_rank", "Escolher um jogo para ser portado é um benefício do plano Shadow LL.", 403)
            val pr = PortRequest(id("p_"), titulo, plataforma, notas, "enviado", null, agora())
            pedidos.removeIf { it.userId == c.id }
            pedidos += De(c.id, pr)
            j(PortRequest.serializer(), pr)
        },
        // --- Bugs
        r("GET /bugs") {
            val c = eu()
            j(ListSerializer(BugReport.serializer()), bugs.filter { it.userId == c.id }.map { it.v }.sortedByDescending { it.createdAt })
        },
        r("POST /bugs") {
            val c = eu("Entre na sua conta para relatar um bug.")
            val f = partes
            val g = jogo(f["gameId"]?.texto.orEmpty())
            val titulo = tamanho(f["title"]?.texto, 120, "Dê um título para o problema.", "O título pode ter no máximo 120 caracteres.")
            val texto = tamanho(f["description"]?.texto, 4000, "Descreva o que aconteceu.", "A descrição pode ter no máximo 4000 caracteres.")
            val log = f["log"]?.bytes?.also { if (it.size > Anexo.LIMITE_LOG) throw Validar.erro("O log pode ter no máximo 5 MB.") }
            val foto = f["screenshot"]?.bytes?.also {
                if (it.size > Anexo.LIMITE_CAPTURA) throw Validar.erro("A foto do problema pode ter no máximo 6 MB.")
                Anexo.tipoImagem(it)
            }
            val bug = BugReport(id("b_"), g.id, g.title, titulo, texto, "aberto", f["versionName"]?.texto.orEmpty().trim(),
                f["device"]?.texto.orEmpty().trim(), log != null, url(foto?.let(::guardar)), null, agora())
            log?.let(::guardar)
            bugs += De(c.id, bug)
            j(BugReport.serializer(), bug)
        },
    )

    private fun r(padrao: String, f: Pedido.() -> String) = Regex("^" + padrao.replace(Regex("\\{\\w+\\}"), "([^/]+)") + "$") to f

    init {
        servidor.createContext("/") { ex ->
            try {
                val caminho = ex.requestURI.path
                val arquivo = when {
                    caminho.startsWith("/files/") -> apks.arquivo(caminho.substringAfterLast('/'))?.readBytes()
                    caminho.startsWith("/media/demo/") -> File(DEMO, caminho.substringAfterLast('/')).takeIf { it.isFile }?.readBytes()
                    caminho.startsWith("/media/") -> synchronized(this) { midia[caminho.substringAfterLast('/')] }
                    else -> null
                }
                if (arquivo != null) {
                    responder(ex, 200, arquivo, if (caminho.startsWith("/files/")) "application/vnd.android.package-archive" else "image/jpeg")
                    return@createContext
                }
                val chave = "${ex.requestMethod} $caminho"
                val (re, f) = rotas.find { it.first.matches(chave) } ?: throw erro("not_found", "Caminho desconhecido.", 404)
                val pd = Pedido(ex, re.find(chave)!!.groupValues.drop(1))
                responder(ex, 200, synchronized(this) { pd.f() }.toByteArray())
            } catch (e: ApiException) {
                responder(ex, if (e.httpStatus > 0) e.httpStatus else 400, erroJson(e.code, e.message))
            } catch (e: Exception) {
                responder(ex, 500, erroJson("server", "Erro no servidor: $e"))
            }
        }
    }

    private fun erroJson(code: String, mensagem: String?) =
        shadowJson.encodeToString(mapOf("code" to code, "message" to mensagem.orEmpty())).toByteArray()

    companion object {
        /** Pasta do stub (este arquivo e o catálogo); os caminhos contam a partir da raiz do projeto. */
        val PASTA = File("stubs/backend")
        /** As imagens de exemplo do app servem de capas e capturas do catálogo. */
        val DEMO = File("src/main/assets/demo/storm2pc")
        const val PAGINA = 20
        val OFICIAL = UserMini("", "shadowports", "Shadow Ports")
    }
}
