// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: a user of the in-memory account
// store of FirebaseAuth. Its ID token is JWT-shaped (unsigned, "alg":"none"); the payload carries
// user_id/uid, email and firebase.sign_in_provider, which is what the local server reads.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String email;
    private final String signInProvider;

    FirebaseUser(String uid, String email, String signInProvider) {
        this.uid = uid;
        this.email = email;
        this.signInProvider = signInProvider;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isAnonymous() {
        return "anonymous".equals(signInProvider);
    }

    /** The "firebase" entry, then the provider the user signed up with (none for anonymous users). */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        list.add(this);
        if (!isAnonymous()) {
            list.add(new UserInfo() {
                public String getUid() { return email != null ? email : uid; }
                public String getProviderId() { return signInProvider; }
                public String getEmail() { return email; }
                public Uri getPhotoUrl() { return null; }
            });
        }
        return list;
    }

    /**
     * forceRefresh is ignored in this stub, and a new token with fresh iat and exp is built on
     * every call; Firebase Auth returns its cached token until it nears expiry unless a refresh is
     * forced.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        try {
            long now = System.currentTimeMillis() / 1000L;
            JSONObject payload = new JSONObject()
                    .put("user_id", uid).put("uid", uid).put("sub", uid)
                    .put("iat", now).put("exp", now + 3600)
                    .put("firebase", new JSONObject().put("sign_in_provider", signInProvider));
            if (email != null) payload.put("email", email);
            String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + ".";
            return Tasks.forResult(new GetTokenResult(token));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
