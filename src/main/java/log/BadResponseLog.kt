/*
 * The line is built when invoked, reading status and body from the response.
 */
package log

import net.HttpResponse

/**
 * Status and body of a config answer other than 200.
 */
internal class BadResponseLog(private val response: HttpResponse) : () -> String {
    override fun invoke() = "Bad response from config server: ${response.statusCode} ${response.body}"
}
