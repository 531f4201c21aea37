/*
 * Fetches the remote configuration over HTTP and turns it into a RemoteConfig, with a way to read
 * the last saved copy back. The top-level factory maps a ServerZone to one of two fixed endpoints.
 * fetch sends a GET that carries the API key both as a query parameter and as a bearer token.
 * handleResponse then saves the raw body of a 200 reply under storageKey before parsing it.
 * fetchFromStorage reads that same key back and parses it the same way.
 */
package com.amplitude.android.norlavo.config

import com.amplitude.core.ServerZone
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import diagnostics.Logger
import log.BadResponseLog
import log.ConfigParseErrorLog
import log.ConfigParseFailure
import net.HttpRequest
import net.HttpResponse
import net.QueryParam
import storage.ConfigStorage
import storage.SharedPrefsStorage

/**
 * Picks the URL from the zone, and the when must cover every ServerZone value.
 */
internal fun RemoteConfigServer(
    serverZone: ServerZone,
    logger: Logger,
): RemoteConfigServer =
    RemoteConfigServer(
        when (serverZone) {
            ServerZone.US -> RemoteConfigServer.usServerUrl
            ServerZone.EU -> RemoteConfigServer.euServerUrl
        },
        logger,
    )

internal class RemoteConfigServer(
    private val serverUrl: String,
    private val logger: Logger,
) {
    companion object {
        const val usServerUrl = "https://sr-client-cfg.amplitude.com/config"
        const val euServerUrl = "https://sr-client-cfg.eu.amplitude.com/config"

        const val storageKey = "remote-config"

        val gson: Gson =
            Gson()
                .newBuilder()
                .create()
    }

    private fun handleResponse(
        response: HttpResponse,
        storage: ConfigStorage?,
    ): RemoteConfig? {
        // Only status 200 can yield a config, while any other code, including other 2xx codes,
        // logs the response and returns null.
        return when (response.statusCode) {
            200 -> {
                // store the response body
                storage?.save(storageKey, response.body.orEmpty())

                // parse the string body into an object
                return try {
                    // The body is saved before this parse, so a malformed body stays stored even
                    // though this call logs an error and returns null.
                    gson.fromJson(response.body.orEmpty(), RemoteConfigResponse::class.java)?.remoteConfig
                } catch (e: JsonSyntaxException) {
                    logger.error(ConfigParseErrorLog(e))
                    null
                }
            }

            else -> {
                logger.error(BadResponseLog(response))
                null
            }
        }
    }

    fun fetch(
        apiKey: String,
        packageName: String,
        library: String,
        storage: ConfigStorage? = null,
    ): RemoteConfig? {
        // config_keys is repeated so both keys are requested in a single call.
        val queryParams =
            listOf(
                QueryParam("api_key", apiKey),
                QueryParam("config_keys", "norlaVo.sr_android_privacy_config"),
                QueryParam("config_keys", "norlaVo.sr_android_sampling_config"),
            )

        val headers =
            mapOf(
                "Content-Type" to "application/json",
                "Accept" to "*/*",
                "Authorization" to "Bearer $apiKey",
                "X-Client-Version" to "2",
                "X-Client-Bundle-Id" to packageName,
                "X-Client-Library" to library,
                "X-Client-Platform" to "Android",
            )

        // make the request
        val request =
            HttpRequest(
                method = "GET",
                url = serverUrl,
                body = null,
                headers = headers,
                queryParams = queryParams,
                logger = logger,
            )

        return handleResponse(request.execute(), storage)
    }

    fun fetchFromStorage(storage: ConfigStorage): RemoteConfig? {
        // The cast requires the storage passed in to be a SharedPrefsStorage.
        val json = (storage as SharedPrefsStorage).preferences.getString(storageKey, "")

        return try {
            // This parses the same way as handleResponse, but a failure is logged as
            // ConfigParseFailure instead.
            gson.fromJson(json, RemoteConfigResponse::class.java)?.remoteConfig
        } catch (e: JsonSyntaxException) {
            logger.error(ConfigParseFailure(e))
            return null
        }
    }
}
