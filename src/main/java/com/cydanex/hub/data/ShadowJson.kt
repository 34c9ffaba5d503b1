package com.cydanex.hub.data

import kotlinx.serialization.json.Json

/** Configuração de desserialização tolerante a campos extras. */
val shadowJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Nulls or unknown enum values fall back to the field's default.
    coerceInputValues = true
}
