/*
 * Implements ShadowApi over HTTP with OkHttp and kotlinx.serialization. Each public method picks a
 * path, builds a JSON or multipart body and a result serializer, and hands them to req. req
 * attaches the app version and, when the session has one, the bearer token, then sends the call
 * through executar as a cancellable suspension. It turns any status of 400 or above into an
 * ApiException and decodes the body. Calls that return the signed-in user pass it to
 * session.updateUser, login and register store the token through session.setAuth, and logout or a
 * rejected token clears the session.
 */
package com.cydanex.hub.data

import com.cydanex.hub.core.api.ApiException
import com.cydanex.hub.core.api.BugDraft
import com.cydanex.hub.core.api.ShadowApi
import com.cydanex.hub.core.api.Upload
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.model.AuthResult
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
import com.cydanex.hub.core.model.Review
import com.cydanex.hub.core.model.ReviewPage
import com.cydanex.hub.core.model.User
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source

/**
 * Cliente HTTP do backend. Corpos em JSON ([shadowJson]); uploads em multipart (campo `file`;
 * no bug, os campos do formulário mais `log` e `screenshot`). Cabeçalhos: `Authorization: Bearer
 * <token>` com sessão e `X-App-Version: <versionCode>`. Erro = status >= 400 com
 * `{"code": "...", "message": "..."}`.
 *
 * | método e caminho                          | corpo / query                          | resposta          |
 * |-------------------------------------------|----------------------------------------|-------------------|
 * | GET /config                               |                                        | AppConfig         |
 * | POST /auth/login                          | email, password                        | AuthResult        |
 * | POST /auth/register                       | email, password, firstName, lastName   | AuthResult        |
 * | POST /auth/logout                         |                                        | {}                |
 * | POST /auth/password                       | oldPassword, newPassword               | {}                |
 * | POST /me/terms                            | version                                | User              |
 * | GET /me, PATCH /me                        | ProfilePatch                           | User              |
 * | POST /me/avatar, POST /me/cover           | multipart file                         | User              |
 * | GET /users/{id}, GET /users/{id}/reviews  |                                        | User, [Review]    |
 * | GET /games, GET /games/{id}               |                                        | [GameSummary], Game |
 * | POST /games/{id}/releases/{rid}/download  | pass?, part?                           | DownloadTicket    |
 * | GET /games/{id}/reviews                   | ?cursor=                               | ReviewPage        |
 * | PUT /games/{id}/review, DELETE …/review   | stars, text, versionName?              | Review, {}        |
 * | GET /games/{id}/community                 | ?before=&limit=                        | CommunityPage     |
 * | POST /games/{id}/community                | text, parentId?                        | CommunityPost     |
 * | GET /community/{id}, DELETE /community/{id} |                                      | CommunityThread, {} |
 * | POST /community/{id}/like                 | like                                   | CommunityLike     |
 * | POST /community/{id}/report               | reason?                                | {}                |
 * | GET /plans                                |                                        | [Plan]            |
 * | POST /checkout                            | planId, method                         | Charge            |
 * | GET /charges/{id}                         |                                        | Charge            |
 * | GET /card, POST /card, DELETE /card       | planId, payerEmail                     | CardSubscription (GET: ou null) |
 * | GET /port-request, POST /port-request     | gameTitle, platform, notes             | PortRequest (GET: ou null) |
 * | GET /bugs, POST /bugs                     | multipart gameId, title, description, versionName, device, log?, screenshot? | [BugReport], BugReport |
 */
class HttpApi(base: String, private val session: SessionImpl, private val versionCode: Long) : ShadowApi {

    /**
     * Trailing slashes are dropped because every path starts with "/". Without this, a base ending
     * in "api/" joined with "/games" would get a double slash.
     */
    private val base = base.trimEnd('/')

    /**
     * Connecting waits up to 15s and each read up to 30s, while callTimeout caps the whole call,
     * uploads included, at 60s.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    /** A única requisição: monta, envia, traduz o erro e decodifica a resposta. */
    private suspend fun <T> req(
        ser: KSerializer<T>, metodo: String, caminho: String, corpo: RequestBody? = null,
        query: Map<String, Any?> = emptyMap(),
    ): T {
        // Null query values are skipped, and the rest are sent via toString. So cursor=null sends
        // no query, while before=null with limit=20 sends only limit=20. toHttpUrl throws if base
        // plus path is not a valid http or https URL.
        val url = (base + caminho).toHttpUrl().newBuilder()
            .apply { query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v.toString()) } }.build()
        // The token is read once, so the same value goes into the header and into the check made
        // before clearing the session below.
        val token = session.token
        // OkHttp rejects POST, PUT and PATCH without a body and GET with one. So any method other
        // than GET or DELETE that is sent without a body gets an empty JSON object from json().
        val pedido = Request.Builder().url(url)
            .method(metodo, corpo ?: if (metodo == "GET" || metodo == "DELETE") null else json())
            .header("X-App-Version", versionCode.toString())
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // executar hands back the status and body text for every response, whatever the status, so
        // error statuses are handled here rather than arriving as exceptions.
        val (status, texto) = executar(client.newCall(pedido))
        if (status >= 400) {
            // Any body that is not a JSON object, including an empty or HTML one, parses to null.
            // That gives code "server" and the generic message naming the status, such as "erro
            // 502".
            val erro = runCatching { shadowJson.parseToJsonElement(texto).jsonObject }.getOrNull()
            val code = erro?.get("code")?.jsonPrimitive?.content ?: "server"
            val e = ApiException(code, erro?.get("message")?.jsonPrimitive?.content
                ?: "O servidor não respondeu como esperado (erro $status). Tente de novo.", status)
            // Sessão que o servidor não aceita mais sai, se ainda for a mesma.
            if (code == "auth_required" && token != null && session.token == token) session.clear()
            throw e
        }
        // A blank body is decoded as JSON null, which succeeds only for nullable serializers. So
        // /card or /port-request with nothing saved give null, and nada accepts it, while a
        // non-nullable type fails to decode.
        return shadowJson.decodeFromString(ser, texto.ifBlank { "null" })
    }

    /** Envia sem bloquear; cancelar a coroutine cancela a chamada. */
    private suspend fun executar(call: Call): Pair<Int, String> = suspendCancellableCoroutine { c ->
        c.invokeOnCancellation { call.cancel() }
        // enqueue runs the call on OkHttp's dispatcher threads, and the continuation resumes from
        // there with either the response or the failure.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = c.resumeWithException(e)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response once the body has been read whole into a string. A
                    // read error while streaming the body resumes with that IOException instead.
                    c.resume(response.use { it.code to it.body!!.string() })
                } catch (e: IOException) {
                    c.resumeWithException(e)
                }
            }
        })
    }

    /**
     * Builds a flat JSON object from the pairs. JsonElement values pass through, numbers and
     * booleans become primitives, and anything else is cast to String?, so a null becomes JSON
     * null: json("pass" to null) gives {"pass":null}. With no pairs the result is {}.
     */
    private fun json(vararg campos: Pair<String, Any?>): RequestBody = JsonObject(campos.associate { (k, v) ->
        k to (v as? JsonElement ?: when (v) {
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v as String?)
        })
    }).toString().toRequestBody(JSON)

    /** O corpo lê direto de [Upload.open], então quem conta os bytes lidos vê o envio real. */
    private fun Upload.corpo() = object : RequestBody() {
        override fun contentType() = mime.toMediaTypeOrNull()
        // A size of 0 or less is reported as -1, which OkHttp treats as an unknown length.
        override fun contentLength() = if (size > 0) size else -1
        // Each call to writeTo opens a fresh stream and closes it when done.
        override fun writeTo(sink: BufferedSink) { open().source().use { sink.writeAll(it) } }
    }

    /**
     * Every single-file upload goes in a multipart form part named file, carrying the upload's own
     * file name and type.
     */
    private fun arquivo(upload: Upload) = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", upload.fileName, upload.corpo()).build()

    /**
     * Any call answered with the user refreshes the session's copy before returning it.
     */
    private suspend fun eu(metodo: String, caminho: String, corpo: RequestBody? = null) =
        req(User.serializer(), metodo, caminho, corpo).also { session.updateUser(it) }

    /**
     * The session gets the new token and user before the result is returned, so later requests
     * already carry the token.
     */
    private suspend fun entrar(caminho: String, corpo: RequestBody) =
        req(AuthResult.serializer(), "POST", caminho, corpo).also { session.setAuth(it.token, it.user) }

    private suspend fun nada(metodo: String, caminho: String, corpo: RequestBody? = null) {
        // The nullable JsonElement serializer accepts any body, including an empty one, and the
        // result is discarded.
        req(JsonElement.serializer().nullable, metodo, caminho, corpo)
    }

    override suspend fun config() = req(AppConfig.serializer(), "GET", "/config")

    override suspend fun login(email: String, password: String) =
        entrar("/auth/login", json("email" to email, "password" to password))

    override suspend fun register(email: String, password: String, firstName: String, lastName: String) =
        entrar("/auth/register", json("email" to email, "password" to password, "firstName" to firstName, "lastName" to lastName))

    /**
     * Only ApiException is swallowed. A network error still reaches the caller, but finally clears
     * the session first.
     */
    override suspend fun logout() {
        // A sessão local sai sempre, mesmo se o servidor recusar.
        try { nada("POST", "/auth/logout") } catch (_: ApiException) { } finally { session.clear() }
    }

    override suspend fun changePassword(oldPassword: String, newPassword: String) =
        nada("POST", "/auth/password", json("oldPassword" to oldPassword, "newPassword" to newPassword))

    override suspend fun acceptLeakTerms(version: Int) = eu("POST", "/me/terms", json("version" to version))
    override suspend fun me() = eu("GET", "/me")
    /**
     * The patch is serialized whole by shadowJson instead of going through json(), and the user
     * returned by PATCH replaces the session's copy.
     */
    override suspend fun updateProfile(patch: ProfilePatch) =
        eu("PATCH", "/me", shadowJson.encodeToString(ProfilePatch.serializer(), patch).toRequestBody(JSON))
    override suspend fun uploadAvatar(upload: Upload) = eu("POST", "/me/avatar", arquivo(upload))
    override suspend fun uploadCover(upload: Upload) = eu("POST", "/me/cover", arquivo(upload))
    override suspend fun user(id: String) = req(User.serializer(), "GET", "/users/$id")
    override suspend fun userReviews(userId: String) = req(ListSerializer(Review.serializer()), "GET", "/users/$userId/reviews")

    override suspend fun games() = req(ListSerializer(GameSummary.serializer()), "GET", "/games")
    override suspend fun game(id: String) = req(Game.serializer(), "GET", "/games/$id")
    /**
     * pass and part are sent as JSON null when absent.
     */
    override suspend fun requestDownload(gameId: String, releaseId: String, pass: String?, part: String?) =
        req(DownloadTicket.serializer(), "POST", "/games/$gameId/releases/$releaseId/download", json("pass" to pass, "part" to part))

    /**
     * A null cursor leaves the query out entirely.
     */
    override suspend fun reviews(gameId: String, cursor: String?) =
        req(ReviewPage.serializer(), "GET", "/games/$gameId/reviews", query = mapOf("cursor" to cursor))
    override suspend fun putReview(gameId: String, stars: Int, text: String, versionName: String?) =
        req(Review.serializer(), "PUT", "/games/$gameId/review", json("stars" to stars, "text" to text, "versionName" to versionName))
    override suspend fun deleteReview(gameId: String) = nada("DELETE", "/games/$gameId/review")

    override suspend fun plans() = req(ListSerializer(Plan.serializer()), "GET", "/plans")
    override suspend fun checkout(planId: String, method: String) =
        req(Charge.serializer(), "POST", "/checkout", json("planId" to planId, "method" to method))
    override suspend fun charge(id: String) = req(Charge.serializer(), "GET", "/charges/$id")
    /**
     * Decoded as nullable, so an empty or null body means no subscription rather than an error.
     */
    override suspend fun cardSubscription() = req(CardSubscription.serializer().nullable, "GET", "/card")
    override suspend fun subscribeCard(planId: String, payerEmail: String) =
        req(CardSubscription.serializer(), "POST", "/card", json("planId" to planId, "payerEmail" to payerEmail))
    /**
     * DELETE sends no body but still expects the updated subscription back.
     */
    override suspend fun cancelCardSubscription() = req(CardSubscription.serializer(), "DELETE", "/card")

    /**
     * before is dropped from the query when null, while limit is always sent.
     */
    override suspend fun communityPosts(gameId: String, before: Long?, limit: Int) = req(
        CommunityPage.serializer(), "GET", "/games/$gameId/community", query = mapOf("before" to before, "limit" to limit))
    override suspend fun communityThread(postId: String) = req(CommunityThread.serializer(), "GET", "/community/$postId")
    override suspend fun postCommunity(gameId: String, text: String, parentId: String?) =
        req(CommunityPost.serializer(), "POST", "/games/$gameId/community", json("text" to text, "parentId" to parentId))
    override suspend fun deleteCommunity(postId: String) = nada("DELETE", "/community/$postId")
    override suspend fun likeCommunity(postId: String, like: Boolean) =
        req(CommunityLike.serializer(), "POST", "/community/$postId/like", json("like" to like))
    override suspend fun reportCommunity(postId: String, reason: String?) =
        nada("POST", "/community/$postId/report", json("reason" to reason))

    /**
     * Nullable, like /card, so a blank or null response decodes to null.
     */
    override suspend fun portRequest() = req(PortRequest.serializer().nullable, "GET", "/port-request")
    override suspend fun submitPortRequest(gameTitle: String, platform: String, notes: String) = req(
        PortRequest.serializer(), "POST", "/port-request", json("gameTitle" to gameTitle, "platform" to platform, "notes" to notes))

    override suspend fun myBugs() = req(ListSerializer(BugReport.serializer()), "GET", "/bugs")
    /**
     * The text fields are always sent. The log and screenshot parts are added only when the draft
     * has them, and each is streamed through corpo().
     */
    override suspend fun reportBug(draft: BugDraft) = req(BugReport.serializer(), "POST", "/bugs",
        MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("gameId", draft.gameId).addFormDataPart("title", draft.title)
            .addFormDataPart("description", draft.description).addFormDataPart("versionName", draft.versionName)
            .addFormDataPart("device", draft.device)
            .apply { draft.log?.let { addFormDataPart("log", it.fileName, it.corpo()) } }
            .apply { draft.screenshot?.let { addFormDataPart("screenshot", it.fileName, it.corpo()) } }
            .build())

    private companion object {
        // Content type for every JSON body, both those built by json() and the one built in
        // updateProfile.
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
