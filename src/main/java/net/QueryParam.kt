/*
 * One name and value, encoded by HttpRequest when it builds the URL.
 */
package net

internal class QueryParam(val name: String, val value: String)
