/*
 * Implements ShadowApi locally. Game and plan data come from DemoCatalogo; accounts, reviews,
 * bugs, charges and port requests come from one DemoEstado snapshot stored as JSON. Each public
 * call goes through operar. It waits, takes the lock, loads the cached snapshot into an Op, runs
 * the block, and saves only if the block called gravar. Identity comes from the session token: Op
 * looks it up in DemoEstado.tokens and resolves it to a DemoUsuario. The community wall lives only
 * in the mural list, and its messages are changed in place. Auth and profile calls push the
 * resulting User into Session after the operation returns.
 */
package com.cydanex.hub.data

import android.content.Context
import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.core.api.BugDraft
import com.cydanex.hub.core.api.Session
import com.cydanex.hub.core.api.ShadowApi
import com.cydanex.hub.core.api.Upload
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.model.AuthResult
import com.cydanex.hub.core.model.Badge
import com.cydanex.hub.core.model.BugReport
import com.cydanex.hub.core.model.CardSubscription
import com.cydanex.hub.core.model.Charge
import com.cydanex.hub.core.model.CommunityLike
import com.cydanex.hub.core.model.CommunityPage
import com.cydanex.hub.core.model.CommunityPost
import com.cydanex.hub.core.model.CommunityThread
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
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.random.Random

/**
 * Servidor de demonstração: catálogo fixo de [DemoCatalogo] e estado das
 * contas persistido em JSON dentro de [pasta].
 *
 * Cada operação grava o `estado.json` no máximo uma vez, e a gravação é
 * atômica (`estado.json.tmp` -> `estado.json`).
 *
 * Toda alteração do estado gravado passa por `Op` (contas, avaliações, bugs,
 * cobranças, pedidos).
 */
@Suppress("LargeClass", "TooManyFunctions", "MagicNumber")
class DemoApi(
    private val pasta: File,
    private val session: Session,
) : ShadowApi {

    /**
     * Keeps the data under the app-wide files directory in a "demo" subfolder, so every caller
     * that passes any Context lands on the same folder.
     */
    constructor(context: Context, session: Session) : this(
        File(context.applicationContext.filesDir, "demo"),
        session,
    )

    // ----- Estado -----------------------------------------------------------

    private var estado: DemoEstado? = null
    /**
     * The state file, the media folder and the bug folder all sit under pasta. Stored paths such
     * as "midia/..." and "bugs/<id>/..." are kept relative to pasta so url can rebuild them.
     */
    private val arquivoEstado = File(pasta, "estado.json")
    private val pastaMidia = File(pasta, "midia")
    private val pastaBugs = File(pasta, "bugs")

    /** Uma operação por vez: ler -> alterar -> gravar. */
    private val trava = Mutex()
    /**
     * Supplies the random bytes for every id and token built by novoId.
     */
    private val sorteio = SecureRandom()

    /**
     * Contexto de uma operação: o bloco lê o estado em [e], monta o novo
     * estado inteiro e [gravar] o guarda; [operar] salva no disco no fim se
     * houve alteração.
     */
    internal inner class Op(var e: DemoEstado, val agora: Long, token: String?) {
        /** Token da sessão da chamada, quando houver. */
        val token = token

        // Set by gravar; operar writes to disk only when this is true, so read-only calls never
        // touch the file.
        var alterado = false

        // Replaces the whole snapshot. Later reads in the same block see the new value through e,
        // so code that calls paraUser after gravar sees its own change.
        fun gravar(novo: DemoEstado) {
            e = novo
            alterado = true
        }

        // Returns null when the call has no token, when the token is not in tokens, or when no
        // user has the id it maps to.
        fun atualOuNulo(): DemoUsuario? {
            val t = token ?: return null
            return e.tokens[t]?.let { id -> e.usuarios.find { it.id == id } }
        }

        // Used where a login is required. The auth_required code it throws is what operar checks
        // before clearing the session.
        fun atual(mensagem: String = "Entre na sua conta para continuar."): DemoUsuario =
            atualOuNulo() ?: throw ApiException(
                code = "auth_required",
                message = mensagem,
                httpStatus = 401,
            )

        // Swaps the user with the same id for the new copy and keeps the order of the list. If no
        // id matches, the list stays the same but the operation still counts as altered.
        fun trocarUsuario(novo: DemoUsuario) {
            gravar(e.copy(usuarios = e.usuarios.map { if (it.id == novo.id) novo else it }))
        }
    }

    /**
     * Mensagem do mural de um jogo. O mural fica só na memória: é semeado
     * uma vez por jogo com mensagens de exemplo e volta ao início quando o
     * app é fechado.
     */
    internal class DemoMensagem(
        val id: String,
        val gameId: String,
        val parentId: String?,
        val text: String,
        val createdAt: Long,
        val userId: String? = null,
        val autorFixo: UserMini? = null,
        val official: Boolean = false,
        val pinned: Boolean = false,
        val curtidasDeExemplo: Int = 0,
    ) {
        /**
         * Deleting only sets this flag; the message stays in mural, and each reader filters on it.
         */
        var apagada = false
        /**
         * Holds user ids, so liking twice or unliking something not liked leaves the set
         * unchanged.
         */
        val curtiram = HashSet<String>()
        val denunciaram = HashSet<String>()
    }

    /**
     * Shared by every game's wall. It is only read or changed inside operar blocks, so access is
     * serialised by trava.
     */
    private val mural = ArrayList<DemoMensagem>()
    /**
     * Game ids whose wall has been seeded; add returning false tells semearMural to stop.
     */
    private val muralSemeado = HashSet<String>()

    // ----- Infra ------------------------------------------------------------

    /**
     * Roda uma operação: simula a demora da rede (200 a 500 ms) e executa o
     * bloco em Dispatchers.IO. Serializada por [trava] para o JSON nunca ser
     * gravado duas vezes ao mesmo tempo.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun <T> operar(bloco: Op.() -> T): T {
        // Random.nextLong excludes its upper bound, so the wait is 200 to 499 ms. It happens
        // before the lock, so waiting calls do not hold it.
        delay(Random.nextLong(200, 500))
        // Read once, before the lock. The same value feeds Op and the later check, so a login that
        // replaces the token meanwhile is not cleared by an old failure.
        val token = session.token
        try {
            return trava.withLock {
                withContext(Dispatchers.IO) {
                    // A single timestamp per operation: every createdAt, updatedAt and expiry
                    // written by one call shares this value.
                    val op = Op(carregar(), System.currentTimeMillis(), token)
                    // A cobrança da demonstração nunca é paga: fica pendente (o plano não é liberado).
                    val resultado = op.bloco()
                    // This line runs only when the block returns normally. If the block throws,
                    // every gravar in this operation is dropped, because estado still points to
                    // the last saved snapshot.
                    if (op.alterado) salvar(op.e)
                    resultado
                }
            }
        } catch (e: ApiException) {
            // Sessão que deixou de valer sai da memória (token + usuário),
            // mas só se o token que falhou ainda for o atual, para não
            // apagar uma sessão nova.
            if (e.code == "auth_required" && token != null && session.token == token) {
                // Only auth_required failures clear the session; other ApiException codes pass
                // through and leave the login in place.
                session.clear()
            }
            throw e
        } catch (e: IOException) {
            // Covers write failures from salvar and from attachment writes. Other exception types
            // are not caught here and reach the caller unchanged.
            throw ApiException(
                code = "server",
                message = "Não foi possível gravar os dados no aparelho. Confira se há espaço livre.",
                httpStatus = 500,
            )
        }
    }

    /**
     * Reads the disk only on the first call. Afterwards the cached snapshot is returned, and only
     * salvar replaces it.
     */
    internal fun carregar(): DemoEstado {
        estado?.let { return it }
        // A missing file is the normal first run and gives an empty DemoEstado without renaming
        // anything.
        val inicial = if (arquivoEstado.isFile) {
            try {
                shadowJson.decodeFromString(
                    DemoEstado.serializer(),
                    arquivoEstado.readText(Charsets.UTF_8),
                )
            } catch (e: Exception) {
                // Arquivo ilegível: fica de lado com outro nome e o estado
                // recomeça do zero.
                arquivoEstado.renameTo(File(pasta, "estado-ilegivel-" + System.currentTimeMillis() + ".json"))
                // The renamed file keeps its contents, and the new empty state is cached but not
                // written until some operation calls gravar.
                DemoEstado()
            }
        } else {
            DemoEstado()
        }
        estado = inicial
        return inicial
    }

    /**
     * Writes the full snapshot to a temporary file first, so a crash mid-write leaves the previous
     * estado.json intact.
     */
    internal fun salvar(novo: DemoEstado) {
        pasta.mkdirs()
        val tmp = File(pasta, "estado.json.tmp")
        tmp.writeText(shadowJson.encodeToString(DemoEstado.serializer(), novo), Charsets.UTF_8)
        // renameTo returns false instead of throwing. Its result is checked so a failed move
        // becomes an IOException, which operar maps to the "server" error.
        if (!tmp.renameTo(arquivoEstado)) {
            // Se não der para renomear por cima do destino, apaga e tenta de
            // novo. Se ainda assim falhar, o estado em memória não avança
            // sem o disco.
            arquivoEstado.delete()
            if (!tmp.renameTo(arquivoEstado)) {
                throw java.io.IOException("não foi possível gravar o estado do modo demonstração")
            }
        }
        // The cache advances only after the file is in place. If salvar throws, the next operation
        // starts again from the last saved snapshot.
        estado = novo
    }

    /**
     * The id is the prefix plus Senha.hex of the given number of SecureRandom bytes. Tokens use 24
     * bytes; most records use the default 6.
     */
    private fun novoId(prefixo: String, bytes: Int = 6): String {
        val buffer = ByteArray(bytes)
        sorteio.nextBytes(buffer)
        return prefixo + Senha.hex(buffer)
    }

    // ----- Comum ------------------------------------------------------------

    private fun naoEncontrado(oQue: String) =
        ApiException(code = "not_found", message = "$oQue não foi encontrado.", httpStatus = 404)

    /**
     * Every game-scoped call runs this first, so an unknown id fails with not_found before any
     * state is read or changed.
     */
    private fun jogo(id: String): Game =
        DemoCatalogo.jogo(id) ?: throw naoEncontrado("O jogo")

    /** Plano ativo de verdade: expirado deixa de contar como benefício. */
    private fun planoAtivo(u: DemoUsuario, agora: Long): Plan? {
        // The boundary counts as expired. With planoAte equal to agora the plan is already
        // inactive, so ranks and badges drop at that instant.
        if (u.planId == "free" || u.planoAte == null || u.planoAte <= agora) return null
        return DemoCatalogo.plano(u.planId)
    }

    /**
     * The Pix code text is only filled for non-"intl" charges; intl charges get an empty string.
     */
    private fun paraCharge(c: DemoCobranca) = Charge(
        c.id,
        c.planId,
        c.amountCents,
        c.status,
        if (c.method == "intl") "" else "PIX-DEMONSTRACAO-${c.id}",
        null,
        c.createdAt,
        c.expiresAt,
        c.paidAt,
        c.method,
        null,
    )

    private fun url(arquivo: String?): String? =
        arquivo?.let { "file://" + File(pasta, it).absolutePath }

    /**
     * Builds the profile from live data: stats, XP and badges are computed from reviews, bugs and
     * downloads on every call, not stored. Private fields are filled only when proprio is true.
     */
    private fun paraUser(u: DemoUsuario, e: DemoEstado, agora: Long, proprio: Boolean): User {
        val pl = planoAtivo(u, agora)
        val resenhas = e.avaliacoes.filter { it.userId == u.id }
        val bugs = e.bugs.filter { it.userId == u.id }.sortedBy { it.createdAt }
        // Example: 2 reviews, 1 bug and 3 downloads give 40 + 30 + 15 = 85 XP, so level is 85 /
        // 100 + 1 = 1 and xp shows 85. Exactly 100 XP gives level 2 with xp 0.
        val xp = resenhas.size * XP_AVALIACAO + bugs.size * XP_BUG + u.baixados.size * XP_DOWNLOAD

        // Plan badges depend on the active rank only. They are dated planoDesde, and they
        // disappear as soon as planoAtivo returns null.
        val selos = buildList {
            val rank = pl?.rank ?: 0
            if (rank >= 1) {
                add(Badge("apoiador", "Apoiador", "Apoia o Shadow Ports com uma assinatura.", u.planoDesde))
            }
            if (rank >= 3) {
                add(Badge("beta", "Tester Beta", "Testa as versões beta antes do lançamento.", u.planoDesde))
            }
            if (rank >= 4) {
                add(Badge("alpha", "Tester Alpha", "Testa as versões alpha, as primeiras de cada port.", u.planoDesde))
            }
            resenhas.minByOrNull { it.createdAt }?.let {
                add(Badge("primeira_avaliacao", "Primeira avaliação", "Avaliou um jogo pela primeira vez.", it.createdAt))
            }
            // Because bugs is sorted oldest first, index BUGS_CACADOR - 1 is the third report, and
            // that report's date becomes the badge date.
            if (bugs.size >= BUGS_CACADOR) {
                add(Badge("cacador_bugs", "Caçador de bugs", "Enviou $BUGS_CACADOR relatos de bug.", bugs[BUGS_CACADOR - 1].createdAt))
            }
        }

        // Active plan gives "active". A non-free plan id with an end date gives "expired" whenever
        // planoAtivo returned null. Everything else falls back to the default Subscription.
        val assinatura = pl?.let { Subscription(it.id, it.rank, "active", u.planoDesde, u.planoAte) }
            ?: if (u.planId != "free" && u.planoAte != null) {
                Subscription(
                    u.planId,
                    DemoCatalogo.plano(u.planId)?.rank ?: 0,
                    "expired",
                    u.planoDesde,
                    u.planoAte,
                )
            } else {
                Subscription()
            }

        // Email, subscription and the terms date are hidden from other viewers. Plan id, rank and
        // role fall back to free values when no plan is active.
        return User(
            id = u.id,
            email = if (proprio) u.email else null,
            username = u.username,
            firstName = u.firstName,
            lastName = u.lastName,
            bio = u.bio,
            avatarUrl = url(u.avatarArquivo),
            coverUrl = url(u.capaArquivo),
            accent = u.accent,
            favoriteGameId = u.favoriteGameId,
            createdAt = u.createdAt,
            planId = pl?.id ?: "free",
            rank = pl?.rank ?: 0,
            role = pl?.role ?: "Membro",
            level = xp / 100 + 1,
            xp = xp % 100,
            stats = UserStats(resenhas.size, bugs.size, 0, u.baixados.size),
            badges = selos,
            subscription = if (proprio) assinatura else null,
            leakTermsAcceptedAt = if (proprio && u.termoVersao >= 1) u.termoAceitoEm else null,
            false,
        )
    }

    /**
     * Compact author shown on reviews and posts. Its rank and plan come from the active plan only,
     * so an expired subscriber shows as free.
     */
    private fun paraMini(u: DemoUsuario, agora: Long): UserMini {
        val pl = planoAtivo(u, agora)
        // Example: first "Ana" with a blank last name gives "Ana"; both blank gives the username.
        val nome = listOf(u.firstName, u.lastName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { u.username }
        return UserMini(u.id, u.username, nome, url(u.avatarArquivo), pl?.rank ?: 0, pl?.id ?: "free")
    }

    /**
     * Returns null when the author account no longer exists, so list callers drop such reviews
     * with mapNotNull.
     */
    private fun paraReview(av: DemoAvaliacao, op: Op, eu: DemoUsuario?): Review? {
        val autor = op.e.usuarios.find { it.id == av.userId } ?: return null
            return Review(
                id = av.id,
                gameId = av.gameId,
                user = paraMini(autor, op.agora),
                stars = av.stars,
                text = av.text,
                versionName = av.versionName,
                createdAt = av.createdAt,
                updatedAt = av.updatedAt,
                mine = eu != null && eu.id == av.userId,
                null,
            )
            }

    /**
     * Stored bugs have no status field, so every report reads back as "aberto". An unknown game
     * yields an empty title instead of failing.
     */
    private fun paraBugReport(bug: DemoBug): BugReport {
        val jogo = DemoCatalogo.jogo(bug.gameId)
        return BugReport(
            id = bug.id,
            gameId = bug.gameId,
            gameTitle = jogo?.title ?: "",
            title = bug.title,
            description = bug.description,
            status = "aberto",
            versionName = bug.versionName,
            device = bug.device,
            hasLog = bug.logArquivo != null,
            screenshotUrl = url(bug.capturaArquivo),
            createdAt = bug.createdAt,
        )
    }

    /**
     * Every port request reads back with status "enviado".
     */
    private fun paraPortRequest(p: DemoPedido) = PortRequest(
        id = p.id,
        gameTitle = p.gameTitle,
        platform = p.platform,
        notes = p.notes,
        status = "enviado",
        createdAt = p.createdAt,
    )

    /**
     * Returns the default summary when the game has no reviews, which avoids dividing by zero.
     */
    private fun nota(e: DemoEstado, gameId: String): RatingSummary {
        val stars = e.avaliacoes.filter { it.gameId == gameId }.map { it.stars }
        if (stars.isEmpty()) return RatingSummary()
        // Slot s - 1 counts s-star reviews. Example: stars 5, 4, 4 give [0, 0, 0, 2, 1], average
        // 13 / 3 ≈ 4.33 and count 3. This depends on stored stars being 1 to 5, which putReview
        // enforces.
        val distribution = MutableList(5) { 0 }
        for (s in stars) distribution[s - 1]++
        return RatingSummary(stars.sum().toFloat() / stars.size, stars.size, distribution)
    }

    // ----- Sistema ----------------------------------------------------------

    override suspend fun config(): AppConfig = operar { DemoCatalogo.config }

    // ----- Auth -------------------------------------------------------------

    override suspend fun register(
        email: String,
        password: String,
        firstName: String,
        lastName: String,
    ): AuthResult {
        // Input is validated and hashed before operar, so bad input fails fast without the
        // simulated delay or the lock.
        val em = Validar.email(email)
        val nome = Validar.nome(firstName)
        val sobrenome = Validar.sobrenome(lastName)
        Validar.senhaNova(password)
        // The hash is computed from the normalised email and the password. login and
        // changePassword rebuild it the same way, so the email form must match.
        val hash = Senha.hash(em, password)
        val auth = operar {
            if (e.usuarios.any { it.email == em }) {
                throw ApiException("email_taken", "Já existe uma conta com esse e-mail. Entre com ela ou use outro e-mail.", 409)
            }
            // The username is derived from the validated names, and numbered suffixes are tried
            // until one is free.
            val base = Validar.usernameBase(nome, sobrenome)
            var candidato = base
            var n = 2
            // Example: if "ana" and "ana2" are taken, candidato ends as "ana3"; n starts at 2 so
            // the first clash gets suffix 2.
            while (e.usuarios.any { it.username == candidato }) candidato = base + n++
            val usuario = DemoUsuario(
                id = novoId("u_"),
                email = em,
                senhaHash = hash,
                username = candidato,
                firstName = nome,
                lastName = sobrenome,
                createdAt = agora,
            )
            // The new account is signed in at once: its token goes into tokens within the same
            // write as the account itself.
            val token = novoId("demo_", 24)
            gravar(e.copy(usuarios = e.usuarios + usuario, tokens = e.tokens + (token to usuario.id)))
            // Passing e, which gravar has just updated, means paraUser sees the account inside the
            // snapshot.
            AuthResult(token, paraUser(usuario, e, agora, proprio = true))
        }
        session.setAuth(auth.token, auth.user)
        return auth
    }

    /**
     * Every successful login adds a fresh token; tokens from earlier logins of the same account
     * are left in the map.
     */
    override suspend fun login(email: String, password: String): AuthResult {
        val em = Validar.email(email)
        Validar.senhaDigitada(password)
        val hash = Senha.hash(em, password)
        // Mensagem idêntica para conta inexistente e senha errada: não entrega
        // quais e-mails têm cadastro.
        val auth = operar {
            val usuario = e.usuarios.find { it.email == em }
            if (usuario == null || usuario.senhaHash != hash) {
                throw ApiException("invalid_credentials", "E-mail ou senha incorretos.", 401)
            }
            // The token is created only after the credentials match, so failed logins write
            // nothing.
            val token = novoId("demo_", 24)
            gravar(e.copy(tokens = e.tokens + (token to usuario.id)))
            AuthResult(token, paraUser(usuario, e, agora, proprio = true))
        }
        session.setAuth(auth.token, auth.user)
        return auth
    }

    /**
     * Removes this session's token from the saved state when it is known; an unknown or missing
     * token leads to no write.
     */
    override suspend fun logout() {
        // A sessão local sai SEMPRE, mesmo que a remoção do token falhe.
        try {
            operar {
                // Here token is the Op's property, the value captured when the operation started.
                token?.let { t -> if (e.tokens.containsKey(t)) gravar(e.copy(tokens = e.tokens - t)) }
            }
        } catch (e: ApiException) {
            // Erro da API não impede sair: basta zerar o estado local.
        } finally {
            session.clear()
        }
    }

    /**
     * Also refreshes the cached user in Session, so computed fields such as level and badges are
     * current there.
     */
    override suspend fun me(): User {
        val usuario = operar { paraUser(atual(), e, agora, proprio = true) }
        session.updateUser(usuario)
        return usuario
    }

    /**
     * A null field in the patch leaves that attribute unchanged. Any validation error throws
     * before trocarUsuario, so a partly bad patch saves nothing.
     */
    override suspend fun updateProfile(patch: ProfilePatch): User {
        val usuario = operar {
            var u = atual()
            // Each step copies from the previous u, so several fields in one patch combine into a
            // single user write.
            patch.firstName?.let { u = u.copy(firstName = Validar.nome(it)) }
            patch.lastName?.let { u = u.copy(lastName = Validar.sobrenome(it)) }
            patch.username?.let { novo ->
                val usuario = Validar.username(novo)
                if (e.usuarios.any { it.username == usuario && it.id != u.id }) {
                    throw ApiException("username_taken", "Esse nome de usuário já está em uso. Escolha outro.", 409)
                }
                u = u.copy(username = usuario)
            }
            patch.bio?.let { u = u.copy(bio = Validar.bio(it)) }
            patch.accent?.let { u = u.copy(accent = Validar.cor(it)) }
            patch.favoriteGameId?.let { id ->
                // Vazio solta o jogo predileto; qualquer outro vem do catálogo.
                u = if (id.isBlank()) u.copy(favoriteGameId = null) else u.copy(favoriteGameId = jogo(id).id)
            }
            // One write covers every changed field, and paraUser after it runs against the updated
            // snapshot.
            trocarUsuario(u)
            paraUser(u, e, agora, proprio = true)
        }
        session.updateUser(usuario)
        return usuario
    }

    override suspend fun uploadAvatar(upload: Upload): User =
        trocarImagem(upload, Anexo.LIMITE_AVATAR, "A foto de perfil", "avatar")

    override suspend fun uploadCover(upload: Upload): User =
        trocarImagem(upload, Anexo.LIMITE_CAPA, "A capa", "capa")

    /**
     * Shared by avatar and cover uploads. tipo picks which user field changes and forms part of
     * the new file name; limite is passed to Anexo.ler.
     */
    private suspend fun trocarImagem(upload: Upload, limite: Long, oQue: String, tipo: String): User {
        var antigo: String? = null
        val usuario = operar {
            val atual = atual()
            val bytes = Anexo.ler(upload, limite, oQue)
            val ext = Anexo.extensao(Anexo.tipoImagem(bytes))
            // Nome novo a cada troca, para o caminho mudar junto com a imagem.
            val arquivo = "midia/" + atual.id + "-" + tipo + "-" + agora + "." + ext
            // The image bytes are written to disk before the state write; the state is saved only
            // when the block returns.
            pastaMidia.mkdirs()
            File(pasta, arquivo).writeBytes(bytes)
            // The file currently referenced by this slot is remembered so it can be deleted once
            // the state that replaces it is saved.
            antigo = if (tipo == "avatar") atual.avatarArquivo else atual.capaArquivo
            val novo = if (tipo == "avatar") atual.copy(avatarArquivo = arquivo) else atual.copy(capaArquivo = arquivo)
            trocarUsuario(novo)
            paraUser(novo, e, agora, proprio = true)
        }
        // The old file is deleted only after operar has saved the state that no longer names it.
        // The new file was written earlier under a different name.
        antigo?.let { File(pasta, it).delete() }
        session.updateUser(usuario)
        return usuario
    }

    /**
     * All checks on the inputs run first. Identical old and new passwords are rejected before any
     * state is read.
     */
    override suspend fun changePassword(oldPassword: String, newPassword: String) {
        Validar.senhaDigitada(oldPassword)
        Validar.senhaNova(newPassword)
        if (oldPassword == newPassword) throw Validar.erro("A senha nova precisa ser diferente da atual.")
        // A first operation only reads the email, so both hashes can be computed outside the lock.
        val email = operar { atual().email }
        // Both hashes use the email as it was read before, matching how register and login build
        // them.
        val atualHash = Senha.hash(email, oldPassword)
        val novoHash = Senha.hash(email, newPassword)
        // The second operation looks the user up again and compares against the stored hash; a
        // mismatch throws before anything is written.
        operar {
            val usuario = atual()
            if (usuario.senhaHash != atualHash) {
                throw ApiException("invalid_credentials", "A senha atual está incorreta.", 401)
            }
            trocarUsuario(usuario.copy(senhaHash = novoHash))
        }
    }

    // ----- Usuário ----------------------------------------------------------

    override suspend fun user(id: String): User = operar {
        // proprio is true only when the requested profile is the caller's own, which controls
        // whether private fields are included.
        val eu = atualOuNulo()
        e.usuarios.find { it.id == id }?.let { paraUser(it, e, agora, proprio = eu?.id == it.id) }
    } ?: throw naoEncontrado("O usuário")

    /**
     * The user's reviews, newest first; reviews whose author has since disappeared are dropped by
     * paraReview.
     */
    override suspend fun userReviews(userId: String): List<Review> = operar {
        val eu = atualOuNulo()
        // Checks that the user exists first, so an unknown id reports not_found instead of an
        // empty list.
        e.usuarios.find { it.id == userId } ?: throw naoEncontrado("O usuário")
        e.avaliacoes
            .filter { it.userId == userId }
            .sortedByDescending { it.createdAt }
            .mapNotNull { paraReview(it, this, eu) }
    }

    // ----- Catálogo ---------------------------------------------------------

    override suspend fun games(): List<GameSummary> = operar {
        // Each summary's rating is computed from the saved reviews; the catalog itself is fixed.
        DemoCatalogo.jogos.map { jogo ->
            val n = nota(e, jogo.id)
            // Takes the public release with the highest versionCode, or the highest of any channel
            // if none is public. With no releases, version is "" and size 0.
            val publicada = jogo.releases
                .filter { it.channel == "public" }
                .maxByOrNull { it.versionCode }
                ?: jogo.releases.maxByOrNull { it.versionCode }
            // minRank is the lowest requirement among all releases, and channels keeps the
            // fixed public, beta, alpha order.
            GameSummary(
                id = jogo.id,
                title = jogo.title,
                subtitle = jogo.subtitle,
                tag = jogo.tag,
                genre = jogo.genre,
                coverUrl = jogo.coverUrl,
                bannerUrl = jogo.bannerUrl,
                packageName = jogo.packageName,
                status = jogo.status,
                ratingAvg = n.avg,
                ratingCount = n.count,
                latestVersion = publicada?.versionName ?: "",
                sizeBytes = publicada?.sizeBytes ?: 0,
                channels = listOf("public", "beta", "alpha").filter { c ->
                    jogo.releases.any { it.channel == c }
                },
                minRank = jogo.releases.minOfOrNull { it.minRank } ?: 0,
            )
        }
    }

    /**
     * Adds the live rating and the caller's own review to the catalog entry through copy.
     */
    override suspend fun game(id: String): Game = operar {
        val jogo = jogo(id)
        val eu = atualOuNulo()
        jogo.copy(
            rating = nota(e, id),
            myReview = e.avaliacoes.find { it.gameId == id && it.userId == eu?.id }
                ?.let { paraReview(it, this, eu) },
        )
    }

    /**
     * Paging by offset: the cursor is the index of the next review in the newest-first order.
     */
    override suspend fun reviews(gameId: String, cursor: String?): ReviewPage = operar {
        jogo(gameId)
        val eu = atualOuNulo()
        val ordenadas = e.avaliacoes.filter { it.gameId == gameId }.sortedByDescending { it.createdAt }
        // Cursor sem número começa do início.
        val inicio = cursor?.toIntOrNull() ?: 0
        // Example with 45 reviews: no cursor gives 0 to 20 and next "20"; cursor "40" gives 40 to
        // 45 and next null. Negative or too large cursors are clamped into range.
        val a = inicio.coerceIn(0, ordenadas.size)
        // nextCursor is only set when reviews remain after b, so the last page returns null.
        val b = (a + PAGINA).coerceAtMost(ordenadas.size)
        ReviewPage(
            items = ordenadas.subList(a, b).mapNotNull { paraReview(it, this, eu) },
            nextCursor = if (b < ordenadas.size) b.toString() else null,
        )
    }

    /**
     * Checks stars and length before the operation. The text is trimmed first, so surrounding
     * spaces do not count towards the 2000 characters.
     */
    override suspend fun putReview(gameId: String, stars: Int, text: String, versionName: String?): Review {
        if (stars !in 1..5) throw Validar.erro("Escolha de 1 a 5 estrelas.")
        val limpo = text.trim()
        if (limpo.length > 2000) throw Validar.erro("O comentário pode ter no máximo 2000 caracteres.")
        return operar {
            val u = atual("Entre na sua conta para avaliar.")
            jogo(gameId)
            // One review per user per game: an existing one is edited in place, keeping its id and
            // createdAt and setting updatedAt.
            val jaTinha = e.avaliacoes.find { it.gameId == gameId && it.userId == u.id }
            val avaliacao = jaTinha?.copy(stars = stars, text = limpo, versionName = versionName, updatedAt = agora)
                ?: DemoAvaliacao(
                    id = novoId("r_"),
                    gameId = gameId,
                    userId = u.id,
                    stars = stars,
                    text = limpo,
                    versionName = versionName,
                    createdAt = agora,
                )
            // Removing by id and appending means an edited review moves to the end of the list.
            // Ordering comes from the sort in readers, so this has no visible effect.
            gravar(e.copy(avaliacoes = e.avaliacoes.filter { it.id != avaliacao.id } + avaliacao))
            paraReview(avaliacao, this, u)!!
        }
    }

    /**
     * Deletes only the caller's own review for the game; if there is none, it reports not_found.
     */
    override suspend fun deleteReview(gameId: String) {
        operar {
            val u = atual()
            val minha = e.avaliacoes.find { it.gameId == gameId && it.userId == u.id }
                ?: throw naoEncontrado("A sua avaliação")
            gravar(e.copy(avaliacoes = e.avaliacoes.filter { it.id != minha.id }))
        }
    }

    /**
     * Trims title and description and checks their limits before the operation, so nothing is
     * written for rejected input.
     */
    override suspend fun reportBug(draft: BugDraft): BugReport {
        val titulo = draft.title.trim()
        val texto = draft.description.trim()
        if (titulo.isEmpty()) throw Validar.erro("Dê um título para o problema.")
        if (titulo.length > 120) throw Validar.erro("O título pode ter no máximo 120 caracteres.")
        if (texto.isEmpty()) throw Validar.erro("Descreva o que aconteceu.")
        if (texto.length > 4000) throw Validar.erro("A descrição pode ter no máximo 4000 caracteres.")
        // The order is login, then game check, then attachments, so no files are written for an
        // unknown game.
        return operar {
            val u = atual("Entre na sua conta para relatar um bug.")
            jogo(draft.gameId)
            val id = novoId("b_")
            // This local pasta shadows the class field. It is the bug's own folder under
            // pastaBugs, and the paths stored below stay relative to the class pasta.
            val pasta = File(pastaBugs, id)
            var log: String? = null
            var captura: String? = null
            try {
                draft.log?.let { anexo ->
                    val bytes = Anexo.ler(anexo, Anexo.LIMITE_LOG, "O log")
                    pasta.mkdirs()
                    File(pasta, "log.txt").writeBytes(bytes)
                    log = "bugs/$id/log.txt"
                }
                draft.screenshot?.let { anexo ->
                    val bytes = Anexo.ler(anexo, Anexo.LIMITE_CAPTURA, "A foto do problema")
                    val ext = Anexo.extensao(Anexo.tipoImagem(bytes))
                    val arquivo = "captura.$ext"
                    pasta.mkdirs()
                    File(pasta, arquivo).writeBytes(bytes)
                    captura = "bugs/$id/$arquivo"
                }
            } catch (e: Exception) {
                // Não deixa pasta órfã: o repositório não acompanha anexo
                // que ninguém referencia.
                pasta.deleteRecursively()
                throw e
            }
            // Version and device are trimmed but not length-checked. Attachment paths stay null
            // when no attachment was sent.
            val bug = DemoBug(
                id = id,
                userId = u.id,
                gameId = draft.gameId,
                title = titulo,
                description = texto,
                versionName = draft.versionName.trim(),
                device = draft.device.trim(),
                logArquivo = log,
                capturaArquivo = captura,
                createdAt = agora,
            )
            gravar(e.copy(bugs = e.bugs + bug))
            paraBugReport(bug)
        }
    }

    /**
     * The caller's reports only, newest first.
     */
    override suspend fun myBugs(): List<BugReport> = operar {
        val u = atual()
        e.bugs
            .filter { it.userId == u.id }
            .sortedByDescending { it.createdAt }
            .map { paraBugReport(it) }
    }

    override suspend fun requestDownload(
        gameId: String,
        releaseId: String,
        pass: String?,
        part: String?,
    ): DownloadTicket = operar {
        val jogo = jogo(gameId)
        val versao = jogo.releases.find { it.id == releaseId }
            ?: throw naoEncontrado("A versão")

        val eu = atualOuNulo()
        // A release with minRank above 0 requires login and an active plan of at least that rank;
        // expired plans count as rank 0.
        if (versao.minRank > 0) {
            if (eu == null) {
                throw ApiException("auth_required", "Entre na sua conta para baixar esta versão.", 401)
            }
            val rank = planoAtivo(eu, agora)?.rank ?: 0
            if (rank < versao.minRank) {
                // Names the first plan in DemoCatalogo.planos whose rank reaches minRank, so the
                // message depends on that list's order.
                val necessario = DemoCatalogo.planos.find { it.rank >= versao.minRank }?.name ?: "um plano superior"
                throw ApiException(
                    code = "forbidden_rank",
                    message = "Esta versão é para assinantes a partir do $necessario.",
                    httpStatus = 403,
                )
            }
        }
        // Sealed releases also require the leak terms to have been accepted at version 1 or later,
        // even when minRank is 0.
        if (versao.sealed) {
            if (eu == null) {
                throw ApiException("auth_required", "Entre na sua conta para baixar esta versão.", 401)
            }
            if (eu.termoAceitoEm == null || eu.termoVersao < 1) {
                throw ApiException(
                    code = "terms_required",
                    message = "Antes de baixar versões beta ou alpha, aceite o aviso de vazamento.",
                    httpStatus = 403,
                )
            }
        }

        // Cada download na conta pontua uma vez por versão: baixar a mesma
        // de novo não pontua outra vez.
        if (eu != null) {
            // `eu` veio do mesmo `e`, então trocar o usuário é um `copy`.
            if (!eu.baixados.contains(versao.id)) trocarUsuario(eu.copy(baixados = eu.baixados + versao.id))
        }

        DownloadTicket(
            url = "demo://$gameId/$releaseId",
            fileName = "$gameId-${versao.versionName}.apk",
            sizeBytes = versao.sizeBytes,
            sha256 = null,
            versionName = versao.versionName,
            versionCode = versao.versionCode,
            sealed = versao.sealed,
        )
    }

    // ----- Comunidade -------------------------------------------------------

    /**
     * Primeira leitura de cada mural: semeia uma vez por jogo o aviso oficial
     * fixado e algumas mensagens de exemplo.
     */
    private fun semearMural(gameId: String, agora: Long) {
        // Runs only on the first read of each game's wall during this process. Later calls return
        // here, so sample messages are never duplicated.
        if (!muralSemeado.add(gameId)) return
        // One hour in milliseconds. The sample messages are dated relative to agora: 72, 26 and 5
        // hours, and 40 minutes before it.
        val hora = 3_600_000L
        // Official and pinned, so communityPosts lists it first on the first page, and paraPost
        // shows it under AUTOR_OFICIAL.
        val aviso = DemoMensagem(
            id = novoId("m_", 12), gameId = gameId, parentId = null,
            text = "Bem-vindos à comunidade do jogo! Contem como ele está rodando no " +
                "aparelho de vocês e tirem dúvidas por aqui.\n" +
                "Bug com log e foto vai pelo botão \"Reportar problema\", na página do jogo.",
            createdAt = agora - 72 * hora,
            official = true,
            pinned = true, curtidasDeExemplo = 14,
        )
        val a = DemoMensagem(
            id = novoId("m_", 12), gameId = gameId, parentId = null,
            text = "Rodando liso aqui, 60 FPS cravado em 1080p. Alguém testou em " +
                "aparelho com GPU mais antiga?",
            createdAt = agora - 26 * hora, autorFixo = exemploAutor("kaka_sensei", "Kakashi", rank = 5),
            curtidasDeExemplo = 9,
        )
        val b = DemoMensagem(
            id = novoId("m_", 12), gameId = gameId, parentId = null,
            text = "Dica: controle por Bluetooth é reconhecido direto, não precisa mapear nada.",
            createdAt = agora - 5 * hora, autorFixo = exemploAutor("hina_22", "Hinata"),
            curtidasDeExemplo = 4,
        )
        val c = DemoMensagem(
            id = novoId("m_", 12), gameId = gameId, parentId = null,
            text = "O save da versão antiga continua valendo depois de atualizar?",
            createdAt = agora - 40 * 60_000L, autorFixo = exemploAutor("rock_lee", "Rock Lee"),
            curtidasDeExemplo = 1,
        )
        mural.addAll(
            listOf(
                aviso, a, b, c,
                DemoMensagem(
                    id = novoId("m_", 12), gameId = gameId, parentId = a.id,
                    text = "No meu tablet mais simples fica em 30 FPS estável em 720p.",
                    createdAt = agora - 20 * hora, autorFixo = exemploAutor("shika", "Shikamaru"),
                    curtidasDeExemplo = 2,
                ),
                DemoMensagem(
                    id = novoId("m_", 12), gameId = gameId, parentId = c.id,
                    text = "Continua, sim. O save fica guardado fora do APK e a atualização não mexe nele.",
                    createdAt = agora - 25 * 60_000L, official = true, curtidasDeExemplo = 3,
                ),
            ),
        )
    }

    /** Autor de exemplo das mensagens semeadas; com rank, aparece como assinante. */
    private fun exemploAutor(username: String, firstName: String, rank: Int = 0) =
        UserMini(id = "", username = username, displayName = firstName, avatarUrl = null, rank = rank, planId = if (rank > 0) "shadow1" else "free")

    /**
     * Returns null for a user post whose author is gone; callers drop it with mapNotNull. Likes
     * combine the fixed sample count with real likers.
     */
    private fun paraPost(m: DemoMensagem, op: Op, eu: DemoUsuario?): CommunityPost? {
        // Official messages take precedence over a fixed author. Only plain user posts are looked
        // up in the saved accounts.
        val autor = when {
            m.official -> AUTOR_OFICIAL
            m.autorFixo != null -> m.autorFixo
            else -> op.e.usuarios.find { it.id == m.userId }?.let { paraMini(it, op.agora) } ?: return null
        }
        return CommunityPost(
            id = m.id,
            gameId = m.gameId,
            parentId = m.parentId,
            text = m.text,
            createdAt = m.createdAt,
            author = autor,
            official = m.official,
            pinned = m.pinned && m.parentId == null,
            likes = m.curtidasDeExemplo + m.curtiram.size,
            likedByMe = eu != null && eu.id in m.curtiram,
            // Só tópicos contam respostas; respostas apagadas não entram.
            replyCount = if (m.parentId == null) mural.count { it.parentId == m.id && !it.apagada } else 0,
            mine = eu != null && m.userId == eu.id,
        )
    }

    /**
     * Finds a live message. A reply also needs its parent topic to be live, so replies under
     * deleted topics read as not found.
     */
    private fun mensagemVisivel(postId: String): DemoMensagem {
        // Resposta de tópico apagado some junto: não dá para chegar nela
        // pelos filhos, que já não aparecem.
        val m = mural.find { it.id == postId && !it.apagada }
            ?: throw naoEncontrado("A mensagem")
        // The parent lookup also skips deleted messages.
        if (m.parentId != null && mural.find { it.id == m.parentId && !it.apagada } == null) {
            throw naoEncontrado("A mensagem")
        }
        return m
    }

    /**
     * Paging by date: nextBefore is the createdAt of the last unpinned post returned, and the next
     * call asks for posts strictly older than it.
     */
    override suspend fun communityPosts(gameId: String, before: Long?, limit: Int): CommunityPage = operar {
        jogo(gameId)
        semearMural(gameId, agora)
        val eu = atualOuNulo()
        // Example: limit 100 becomes 50 and limit 0 becomes 1.
        val tamanho = limit.coerceIn(1, 50)
        val base = mural
            .filter { it.gameId == gameId && it.parentId == null && !it.apagada }
            .sortedByDescending { it.createdAt }
        val fixos = base.filter { it.pinned }
        val recentes = base.filter { !it.pinned }

        // Os fixados sobem só na primeira página; o corte por data olha só
        // o histórico.
        val pagina = if (before == null) {
            (fixos + recentes).take(tamanho)
        } else {
            // Pinned posts are left out of later pages, so they appear only once.
            recentes.filter { it.createdAt < before }.take(tamanho)
        }
        // Só há próxima página se sobrar histórico mais antigo que o último
        // devolvido; senão `nextBefore` é null.
        val ultimoRecente = pagina.lastOrNull { !it.pinned }
        // If the page held only pinned posts but history exists, there is still a next page.
        // Example: limit 1 with one pinned post returns it, and nextBefore becomes agora + 1, so
        // the next call includes every recent post.
        val mais = when {
            ultimoRecente != null -> recentes.any { it.createdAt < ultimoRecente.createdAt }
            else -> before == null && recentes.isNotEmpty()
        }

        // total counts all live topics including pinned ones, not just this page.
        CommunityPage(
            posts = pagina.mapNotNull { paraPost(it, this, eu) },
            nextBefore = if (mais) (ultimoRecente?.createdAt ?: (agora + 1)) else null,
            total = base.size,
            muted = false,
        )
    }

    /**
     * Opens only topics: a live reply id is rejected as not found. Replies come oldest first, at
     * most 200.
     */
    override suspend fun communityThread(postId: String): CommunityThread = operar {
        val eu = atualOuNulo()
        val raiz = mensagemVisivel(postId)
        // A live reply id passes mensagemVisivel but is rejected here, so only top-level posts
        // open as threads.
        if (raiz.parentId != null) throw naoEncontrado("A mensagem")
        val post = paraPost(raiz, this, eu) ?: throw naoEncontrado("A mensagem")
        // Deleted replies are left out here, matching replyCount in paraPost.
        val replies = mural
            .filter { it.parentId == postId && !it.apagada }
            .sortedBy { it.createdAt }
            .take(200)
            .mapNotNull { paraPost(it, this, eu) }
        CommunityThread(post, replies)
    }

    /**
     * Trims and checks the text before the operation; empty or over 600 characters fails without
     * the lock.
     */
    override suspend fun postCommunity(gameId: String, text: String, parentId: String?): CommunityPost {
        val limpo = text.trim()
        if (limpo.isEmpty()) throw Validar.erro("Escreva a mensagem antes de enviar.")
        if (limpo.length > 600) throw Validar.erro("A mensagem pode ter no máximo 600 caracteres.")
        return operar {
            val eu = atual("Entre na sua conta para escrever na comunidade.")
            jogo(gameId)
            semearMural(gameId, agora)
            if (parentId != null) {
                // The parent must be a live topic of the same game, so replies are only one level
                // deep.
                mural.find { it.id == parentId && it.gameId == gameId && it.parentId == null && !it.apagada }
                    ?: throw Validar.erro("A mensagem que você está respondendo não existe mais.")
            }

            // Limite por pessoa: 6 mensagens em 10 minutos e 40 por dia.
            val minhas = mural.filter { it.userId == eu.id }
            // Counts every message the user wrote, deleted ones included. The 7th message inside
            // 10 minutes or the 41st inside 24 hours is refused.
            if (minhas.count { it.createdAt > agora - 10 * 60_000L } >= 6 ||
                minhas.count { it.createdAt > agora - 24 * 3_600_000L } >= 40
            ) {
                throw ApiException("rate_limited", "Você escreveu muitas mensagens em pouco tempo. Espere um pouco e tente de novo.", 429)
            }

            // Stored with the caller's id, which makes mine true and allows that user to delete it
            // later.
            val nova = DemoMensagem(
                id = novoId("m_", 12), gameId = gameId, parentId = parentId,
                text = limpo, createdAt = agora, userId = eu.id,
            )
            // The wall is changed directly and not through gravar, so the post lasts only while
            // the process runs.
            mural.add(nova)
            paraPost(nova, this, eu)!!
        }
    }

    /**
     * Likes are stored on the message in memory, not written through gravar.
     */
    override suspend fun likeCommunity(postId: String, like: Boolean): CommunityLike = operar {
        val eu = atual("Entre na sua conta para curtir.")
        val m = mensagemVisivel(postId)
        // Set semantics make the call idempotent: liking twice or unliking a message not liked
        // leaves the count the same.
        if (like) m.curtiram.add(eu.id) else m.curtiram.remove(eu.id)
        CommunityLike(likes = m.curtidasDeExemplo + m.curtiram.size, likedByMe = like)
    }

    /**
     * Soft delete: only the flag changes, and replies to a deleted topic become unreachable
     * through mensagemVisivel.
     */
    override suspend fun deleteCommunity(postId: String) {
        operar {
            val eu = atual()
            val m = mensagemVisivel(postId)
            // Seeded and official messages have no userId, so they can never be deleted by anyone.
            if (m.userId != eu.id) {
                throw ApiException("forbidden", "Só quem escreveu a mensagem pode apagar.", 403)
            }
            // The flag lives in memory only.
            m.apagada = true
        }
    }

    /**
     * Checks the reason's length, then records the reporter's id on the message.
     */
    override suspend fun reportCommunity(postId: String, reason: String?) {
        operar {
            val eu = atual("Entre na sua conta para denunciar.")
            val m = mensagemVisivel(postId)
            // A null reason becomes empty, which passes the length check.
            val motivo = reason?.trim().orEmpty()
            if (motivo.length > 300) {
                throw Validar.erro("O motivo pode ter no máximo 300 caracteres.")
            }
            m.denunciaram.add(eu.id) // denúncia repetida da mesma pessoa conta uma vez só
        }
    }

    // ----- Loja --------------------------------------------------------------

    override suspend fun plans(): List<Plan> = operar { DemoCatalogo.planos }

    /**
     * Creates a pending charge for a paid plan and saves it; plans with a price of zero or less
     * are refused.
     */
    override suspend fun checkout(planId: String, method: String): Charge = operar {
        val u = atual("Entre na sua conta para assinar.")
        val plano = DemoCatalogo.plano(planId) ?: throw naoEncontrado("O plano")
        if (plano.priceCents <= 0) {
            throw Validar.erro("O plano Gratuito não precisa de pagamento.")
        }
        // The charge id is upper-cased, and any method other than "intl" is stored as "pix". It
        // expires 30 minutes after agora.
        val cobranca = DemoCobranca(
            id = novoId("c_").uppercase(),
            userId = u.id,
            planId = plano.id,
            amountCents = plano.priceCents,
            createdAt = agora,
            expiresAt = agora + PIX_VALIDADE_MS,
            method = if (method == "intl") "intl" else "pix",
        )
        gravar(e.copy(cobrancas = e.cobrancas + cobranca))
        paraCharge(cobranca)
    }

    /**
     * Only the caller's own charges are visible; someone else's id reads as not found.
     */
    override suspend fun charge(id: String): Charge = operar {
        val u = atual()
        val c = e.cobrancas.find { it.id == id && it.userId == u.id }
            ?: throw naoEncontrado("A cobrança")
        paraCharge(c)
    }

    /**
     * Card subscription is always refused here with the validation code.
     */
    override suspend fun subscribeCard(planId: String, payerEmail: String): CardSubscription {
        // No modo demonstração só existe o Pix simulado.
        throw ApiException(
            code = "validation",
            message = "A assinatura no cartão só funciona com o servidor de verdade. " +
                "No modo demonstração, use o Pix simulado.",
        )
    }

    /**
     * Always reports that no card subscription exists.
     */
    override suspend fun cancelCardSubscription(): CardSubscription {
        throw ApiException("not_found", "Você não tem assinatura no cartão ativa.")
    }

    /**
     * Only version 1 of the terms is accepted; any other number is refused before anything
     * changes.
     */
    override suspend fun acceptLeakTerms(version: Int): User {
        val usuario = operar {
            val u = atual()
            if (version != 1) {
                throw Validar.erro("O aviso de vazamento foi atualizado. Abra de novo para ler a versão atual.")
            }
            // Quem já aceitou esta versão mantém a data do primeiro aceite.
            val novo = if (u.termoAceitoEm != null && u.termoVersao >= version) {
                u
            } else {
                u.copy(termoAceitoEm = agora, termoVersao = version)
            }
            // The reference check skips the write when the user already accepted, so re-accepting
            // saves nothing and keeps the first date.
            if (novo !== u) trocarUsuario(novo)
            paraUser(novo, e, agora, proprio = true)
        }
        session.updateUser(usuario)
        return usuario
    }

    /**
     * Returns the caller's single port request, or null when there is none.
     */
    override suspend fun portRequest(): PortRequest? = operar {
        val u = atual()
        e.pedidos.find { it.userId == u.id }?.let { paraPortRequest(it) }
    }

    /**
     * All fields are trimmed and their lengths checked before the operation; notes may be empty.
     */
    override suspend fun submitPortRequest(gameTitle: String, platform: String, notes: String): PortRequest {
        val titulo = gameTitle.trim()
        val plataforma = platform.trim()
        val obs = notes.trim()
        if (titulo.isEmpty()) throw Validar.erro("Diga qual jogo você quer ver portado.")
        if (titulo.length > 120) throw Validar.erro("O nome do jogo pode ter no máximo 120 caracteres.")
        if (plataforma.isEmpty()) throw Validar.erro("Diga de qual plataforma é o jogo.")
        if (plataforma.length > 60) throw Validar.erro("A plataforma pode ter no máximo 60 caracteres.")
        if (obs.length > 2000) throw Validar.erro("As observações podem ter no máximo 2000 caracteres.")
        return operar {
            val u = atual()
            val rank = planoAtivo(u, agora)?.rank ?: 0
            // Only an active plan of rank 5 or higher may submit; an expired plan counts as rank
            // 0.
            if (rank < 5) {
                throw ApiException("forbidden_rank", "Escolher um jogo para ser portado é um benefício do plano Shadow LL.", 403)
            }
            val pedido = DemoPedido(novoId("p_"), u.id, titulo, plataforma, obs, agora)
            // Keeps at most one request per user: a new submission replaces the earlier one.
            gravar(e.copy(pedidos = e.pedidos.filter { it.userId != u.id } + pedido))
            paraPortRequest(pedido)
        }
    }

    /**
     * Always null, which matches cancelCardSubscription always reporting none.
     */
    override suspend fun cardSubscription(): CardSubscription? = null // só Pix na demonstração

    private companion object {
        /**
         * 30 minutes, 1,800,000 ms, added to createdAt to get a charge's expiresAt.
         */
        const val PIX_VALIDADE_MS = 30 * 60_000L

        // XP é derivado da atividade.
        const val XP_AVALIACAO = 20
        /**
         * Weights used by paraUser: each review, bug and downloaded release adds these amounts,
         * and every 100 XP is one level.
         */
        const val XP_BUG = 30
        const val XP_DOWNLOAD = 5
        /**
         * Number of bug reports needed for the bug-hunter badge; it also picks which report dates
         * the badge.
         */
        const val BUGS_CACADOR = 3

        /**
         * Reviews per page in reviews, and also the step used for nextCursor.
         */
        const val PAGINA = 20

        // Autor das mensagens oficiais do mural.
        val AUTOR_OFICIAL = UserMini("", "shadowports", "Shadow Ports", null, 0, "free")
    }
}
