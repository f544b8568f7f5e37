package com.belsatro.sdk.service;

import androidx.annotation.Nullable;

import com.belsatro.sdk.service.web.request.ProviderError;

public interface BelsatroProviderRegisterListener {
    void onRegisterSuccess(int statusCode);

    void onRegisterFail(int statusCode, @Nullable ProviderError error);
}
