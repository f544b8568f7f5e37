/*
 * Wraps the system vibrator and plays a stored on/off pattern once per call. init(VIBRATOR) must
 * run first to fetch the Vibrator service. Until then, and on devices without a vibrator,
 * vibrate() and cancelVibrator() do nothing.
 */
package com.belsatro.sdk.service.settings;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class BelsatroHardwareSettings {

    /**
     * Hardware component name for the device vibrator.
     */
    public static final String VIBRATOR = Context.VIBRATOR_SERVICE;

    /**
     * A repeat index of -1 tells the Android vibrator API to play the pattern once and not loop.
     */
    public final int NO_REPEAT = -1;
    /**
     * The values are milliseconds, alternating wait and vibrate: no delay, 200 on, 100 off, 200
     * on. That gives two short pulses.
     */
    private long[] vibratorPattern = {0, 200, 100, 200};
    private Vibrator vibrator;

    public BelsatroHardwareSettings() {
    }

    public void cancelVibrator() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    /**
     * Only VIBRATOR is acted on; any other name leaves this unchanged. This needs BelsatroSettings
     * to be initialised, because getContext() throws otherwise.
     */
    public BelsatroHardwareSettings init(String hardwareComponent) {
        if (hardwareComponent.equals(VIBRATOR)) {
            vibrator = BelsatroSettings.getContext().getSystemService(Vibrator.class);
        }
        return this;
    }

    /**
     * A null pattern is ignored, so the previous pattern stays in use.
     */
    public BelsatroHardwareSettings setVibratorPattern(long[] pattern) {
        if (pattern != null) {
            this.vibratorPattern = pattern;
        }
        return this;
    }

    public void vibrate() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Android O (API 26) and later take a VibrationEffect. Older releases use the long[]
            // overload with the same pattern and repeat index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(vibratorPattern, NO_REPEAT));
            } else {
                vibrator.vibrate(vibratorPattern, NO_REPEAT);
            }
        }

    }
}
