package pt.aldalor.cascaiscidade

import java.util.concurrent.atomic.AtomicInteger

import pt.aldalor.backend.services.Listener

class HighlightsRequestsListener(private val listener: Listener<Any>) : Listener<Any?> {

    // Any non-null response marks the batch as failed; once both responses are in, report and reset
    override fun onResponse(data: Any?) {
        if (data != null)
            Utils.success.set(false)
        // Completes on the second reply; both share the Utils state with the back-office listener.
        if (Utils.receivedResponses.incrementAndGet() == 2) {
            if (Utils.success.get())
                listener.onResponse(null)
            else
                listener.onResponse("error")
            // Resets for the next batch only after the outer listener has been told the result.
            Utils.success.set(true)
            Utils.receivedResponses = AtomicInteger(0)
        }
    }
}
