package com.belsatro.sdk.activity.content.image.upload;

import h.g_2;

/**
 * Holds the constant passed when the gallery pick is launched from BelsatroSelectImageFragment.
 */
public abstract class ImagePickContracts {

    public static final g_2.d_2 pickContract = g_2.d_2.a;
}
