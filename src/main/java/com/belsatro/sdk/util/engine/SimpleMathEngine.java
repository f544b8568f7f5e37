/*
 * max returns the largest argument, starting from the first: max(3, -1, 7) is 7, max(-5, -2) is
 * -2, and no arguments give 0.
 */
package com.belsatro.sdk.util.engine;

public class SimpleMathEngine {
    public int max(int... values) {
        int max = values.length > 0 ? values[0] : 0;
        for (int value : values) {
            if (value > max) max = value;
        }
        return max;
    }
}
