package pt.aldalor.cascaiscidade

import java.util.concurrent.atomic.AtomicInteger

import pt.aldalor.backend.services.Listener

class BackOfficeRequestsListener(private val listener: Listener<Any>) : Listener<Any?> {

    // Any non-null response marks the batch as failed; once all responses are in, report and reset
    override fun onResponse(data: Any?) {
        if (data != null)
            Utils.success.set(false)
        // The counter and flag are shared in Utils, so a batch of one completes on the first
        // reply.
        if (Utils.receivedResponses.incrementAndGet() == 1) {
            if (Utils.success.get())
                listener.onResponse(null)
            else
                listener.onResponse("error")
            Utils.success.set(true)
            // Replaced rather than set to zero, so other code holding the old counter won't see
            // the reset.
            Utils.receivedResponses = AtomicInteger(0)
        }
    }

}
