/*
 * Raw HTTP response; text() decodes the body bytes as UTF-8.
 */
package com.dorlalor.cinema.core.network

data class HttpResponseData(
    val status: Int,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun text(): String = body.toString(Charsets.UTF_8)
}
