package httpresponse

/**
 * Holds an HTTP response together with the type it is expected to be read as.
 *
 * @property expectedType The type of the expected response.
 * @property response The response data.
 */
data class HttpResponseContainer(
    val expectedType: p1.a_2,
    val response: Any
)
