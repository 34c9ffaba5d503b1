/*
 * Declares the Hub's network contract as one interface of suspend functions, so every call must
 * run inside a coroutine and may suspend while an implementation does its I/O. The calls cover app
 * config, session and account, user profiles and uploads, the game catalogue with download
 * tickets, reviews, plans and payments, community posts, port requests and bug reports. Many calls
 * that change server state return the resulting model, such as User after a profile change, so a
 * caller can use that result directly.
 */
package com.cydanex.hub.core.api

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

/** O contrato de rede do Hub. */
interface ShadowApi {
    suspend fun config(): AppConfig

    suspend fun login(email: String, password: String): AuthResult
    suspend fun register(email: String, password: String, firstName: String, lastName: String): AuthResult
    suspend fun logout()
    suspend fun changePassword(oldPassword: String, newPassword: String)
    /**
     * Takes the version number of the terms being accepted and returns the User rather than Unit.
     */
    suspend fun acceptLeakTerms(version: Int): User

    suspend fun me(): User
    suspend fun user(id: String): User
    suspend fun userReviews(userId: String): List<Review>
    suspend fun updateProfile(patch: ProfilePatch): User
    /**
     * Upload carries a size and an open factory rather than a ready stream, so the content is
     * opened only when the factory is invoked.
     */
    suspend fun uploadAvatar(upload: Upload): User
    suspend fun uploadCover(upload: Upload): User

    suspend fun games(): List<GameSummary>
    /**
     * A missing game is not null but ApiException 404 "not_found".
     */
    suspend fun game(id: String): Game
    /** Pede o ticket de download do asset $pass/$part da release. */
    suspend fun requestDownload(gameId: String, releaseId: String, pass: String? = null,
                                part: String? = null): DownloadTicket

    /**
     * Reviews page by an opaque String cursor, while communityPosts pages by a Long before value
     * with a limit of 20 by default.
     */
    suspend fun reviews(gameId: String, cursor: String? = null): ReviewPage
    suspend fun putReview(gameId: String, stars: Int, text: String,
                          versionName: String? = null): Review
    /**
     * Only the game id is passed, so the review is identified by its game rather than by a review
     * id.
     */
    suspend fun deleteReview(gameId: String)

    suspend fun plans(): List<Plan>
    suspend fun checkout(planId: String, method: String = "pix"): Charge
    /**
     * Unlike checkout, a charge lookup can return null.
     */
    suspend fun charge(id: String): Charge?
    /** Null when the account has no card subscription (the demo has none). */
    suspend fun cardSubscription(): CardSubscription?
    suspend fun subscribeCard(planId: String, payerEmail: String): CardSubscription
    suspend fun cancelCardSubscription(): CardSubscription

    suspend fun communityPosts(gameId: String, before: Long? = null, limit: Int = 20): CommunityPage
    suspend fun communityThread(postId: String): CommunityThread
    suspend fun postCommunity(gameId: String, text: String, parentId: String? = null): CommunityPost
    suspend fun deleteCommunity(postId: String)
    suspend fun likeCommunity(postId: String, like: Boolean): CommunityLike
    suspend fun reportCommunity(postId: String, reason: String? = null)

    /**
     * A nullable result here, while submitPortRequest always returns a PortRequest.
     */
    suspend fun portRequest(): PortRequest?
    suspend fun submitPortRequest(gameTitle: String, platform: String, notes: String): PortRequest

    suspend fun myBugs(): List<BugReport>
    suspend fun reportBug(draft: BugDraft): BugReport
}
