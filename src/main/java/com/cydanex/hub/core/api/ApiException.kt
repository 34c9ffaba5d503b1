/*
 * Exception carrying an error code and an HTTP status that defaults to 0.
 */
package com.cydanex.hub.core.api

class ApiException(
    val code: String,
    message: String,
    val httpStatus: Int = 0
) : Exception(message)
