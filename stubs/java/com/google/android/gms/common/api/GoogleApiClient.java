// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): a client
// that records the APIs added to it; the stand-in services are in this build, so a connect has
// nothing to reach.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<Object> apis;

    private GoogleApiClient(Context context, List<Object> apis) {
        this.context = context;
        this.apis = apis;
    }

    /**
     * Does nothing here; the real client connects to Play services and reports through its
     * callbacks.
     */
    public void connect() {
    }

    public static final class Builder {
        private final Context context;
        private final List<Object> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new ArrayList<>(apis));
        }
    }
}
