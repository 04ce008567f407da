package pt.aldalor.backend.services

/**
 * Receives the result of a back office request
 */
fun interface Listener<in T> {
    /**
     * Called once per request with the result; InfoCallback passes null on success.
     */
    fun onResponse(response: T?)
}
