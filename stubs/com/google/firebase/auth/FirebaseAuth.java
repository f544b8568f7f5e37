// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth: a plain account store kept in memory
// (no network). Email accounts are created (an address in use is refused with ERROR_EMAIL_ALREADY_IN_USE)
// and signed in with their password; anonymous sign-in makes a new user; a reset mail is "sent" to a known
// address. Federated sign-in (OAuth in a browser) can't run here: it ends as cancelled by the user.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    /**
     * This stub needs no FirebaseApp, unlike Firebase Auth's getInstance(), which throws when the
     * default app is not initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid.");
        }
        String key = email.toLowerCase();
        if (users.containsKey(key)) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(newUid(), email, EmailAuthProvider.PROVIDER_ID);
        users.put(key, user);
        passwords.put(key, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // A null email gives ERROR_USER_NOT_FOUND in this stub; Firebase Auth throws
        // IllegalArgumentException for a null or empty email before any task is made.
        String key = email == null ? "" : email.toLowerCase();
        if (!users.containsKey(key)) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (!passwords.get(key).equals(password)) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return signedIn(users.get(key));
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        return signedIn(new FirebaseUser(newUid(), null, "anonymous"));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !users.containsKey(email.toLowerCase())) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return fail("ERROR_WEB_CONTEXT_CANCELED", "The web operation was canceled by the user.");
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        // Tasks come back already complete in this stub, so their listeners run as soon as they
        // are attached; Firebase Auth completes them later, after a network round trip.
        return Tasks.forResult(() -> user);
    }

    /**
     * Every failure is a plain FirebaseAuthException here; Firebase Auth raises subclasses such as
     * FirebaseAuthUserCollisionException or FirebaseAuthInvalidCredentialsException, so instanceof
     * checks on those never match in this stub.
     */
    private static Task<AuthResult> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
