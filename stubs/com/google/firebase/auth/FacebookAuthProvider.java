// Stand-in for Firebase Auth's com.google.firebase.auth.FacebookAuthProvider: its provider id.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";
}
