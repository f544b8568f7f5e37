package com.belsatro.sdk.service;

public interface BelsatroLoginListener {
    void loginSuccess();

    void loginError(int responseCode, String message);
}
