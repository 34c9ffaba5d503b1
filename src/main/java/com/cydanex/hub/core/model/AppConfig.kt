package com.cydanex.hub.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input with missing fields falls back to these values.
 */
@Serializable
data class AppConfig(
    val leakTermsVersion: Int = 1,
    val leakTermsText: String = "",
    val youtubeUrl: String? = null,
    val telegramUrl: String? = null,
    val supportUrl: String? = null,
    // Canal no WhatsApp (link ou número), mostrado nos Ajustes.
    val whatsapp: String? = null,
    val announcement: String? = null,
    // Optional in-app updater fields.
    val latestAppVersionCode: Int = 0,
    val appUpdateUrl: String? = null,
    val latestAppVersionName: String? = null,
    val appUpdateSha256: String? = null,
    val demo: Boolean = false,
    val intlCheckout: Boolean = false,
    // Intl payment provider: "stripe" (default) or "paypal".
    val intlProvider: String = "stripe",
) {
    /**
     * Exact, case-sensitive match, so any other provider string, including "PayPal" or an unknown
     * value, reads as false.
     */
    val intlPaypal: Boolean get() = intlProvider == "paypal"
}
