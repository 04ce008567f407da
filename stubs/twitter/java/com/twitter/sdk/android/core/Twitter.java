// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Twitter (SDK entry point).
package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Entry point of the kit. The stand-in needs no keys or sessions: timelines read the API base
 * address from the system property "twitter.api.url" on each request.
 */
public final class Twitter {

    private Twitter() {
    }

    /**
     * Twitter Kit builds its shared instance here; this stub keeps none.
     */
    public static void initialize(Context context) {
        // Nothing to set up.
    }
}
