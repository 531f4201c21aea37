/*
 * Status and raw body of one exchange; the body may be null.
 */
package net

internal class HttpResponse(val statusCode: Int, val body: String?)
