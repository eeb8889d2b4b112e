package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * Stand-in for GoogleAccountCredential of google-api-client-android, whose tokens come from
 * Google Play services sign-in, which is not rebuilt here. It gives each request a bearer
 * credential for the chosen account (the account name itself), which the Tasks replacement
 * (com.mg.smplan.stubs.TasksServer) accepts. Without a chosen account no credential is sent and
 * the server answers 401.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {

    private String accountName;

    private GoogleAccountCredential() {
    }

    /** The context and scopes serve the token request of the real class, which is not made here. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (accountName != null)
            request.getHeaders().setAuthorization("Bearer " + accountName);
    }
}
