/*
 * Converts a hex color string to a color integer through the shared color utility.
 */
package com.belsatro.sdk.activity.contest;

import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class ContestColors {

    public static Integer parseColor(String colorHex) {
        return BelsatroUtil.color().hexToColor(colorHex);
    }
}
