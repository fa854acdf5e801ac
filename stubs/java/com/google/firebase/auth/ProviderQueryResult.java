// Stand-in for Firebase Authentication's ProviderQueryResult (sign-in service, not served here).
package com.google.firebase.auth;

import java.util.List;

public class ProviderQueryResult {

    private final List<String> providers;

    ProviderQueryResult(List<String> providers) {
        this.providers = providers;
    }

    public List<String> getProviders() {
        return providers;
    }
}
