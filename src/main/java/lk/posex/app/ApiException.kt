/*
 * Carries the HTTP status code of a failed API call alongside its message.
 */
package lk.posex.app

class ApiException(val statusCode: Int, message: String) : Exception(message)
