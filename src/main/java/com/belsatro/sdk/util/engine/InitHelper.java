/*
 * Loads the web intercepts of the shared link engine on a worker thread, so the caller returns at
 * once.
 */
package com.belsatro.sdk.util.engine;

import android.content.Context;

import com.belsatro.sdk.service.BelsatroWorkService;

public class InitHelper {

    public static void loadWebIntercepts( Context context ) {
        BelsatroWorkService.execute(() -> BelsatroUtil.link().loadWebIntercepts(context));
    }
}
