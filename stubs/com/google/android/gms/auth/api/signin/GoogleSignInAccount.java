package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Google Sign-In's account: it holds the stored account's JSON. */
public class GoogleSignInAccount {
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** Parses a stored account; throws JSONException when the string is not a JSON object. */
    public static GoogleSignInAccount l(String encoded) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(encoded));
    }
}
