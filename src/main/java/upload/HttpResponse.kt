package upload

/**
 * An upload's answer; bytesUploaded is the size of the body that a 2xx answer took.
 */
internal class HttpResponse(val statusCode: Int, val body: String?, val bytesUploaded: Int = 0)
