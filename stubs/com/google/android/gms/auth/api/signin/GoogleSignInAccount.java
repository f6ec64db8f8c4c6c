/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (sign-in services are not rebuilt here):
 * a Google account with an unsigned ID token of the usual three-part shape, whose middle
 * part is base64url JSON with "sub" (the account id) and "name".
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;

    GoogleSignInAccount(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Always built, with no signature, where the real token comes only when requestIdToken was
     * set.
     */
    public String getIdToken() {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", id);
        claims.put("name", displayName);
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(new JSONObject(claims).toString()) + ".";
    }

    private static String base64Url(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
