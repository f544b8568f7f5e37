// Stand-in for Firebase Auth's com.google.firebase.auth.PhoneAuthProvider: its provider id.
package com.google.firebase.auth;

public class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";
}
