/*
 * Callbacks for an image load: progress updates, the loaded file, or an int failure code.
 */
package com.belsatro.sdk.service.image;

import java.io.File;

public interface ImageLoadListener {
    void onSuccess(File imageFile);

    void onFail(int code);

    void onProgress(float progress);
}
