package helper;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Click feedback for the Nt switch widgets: a short click vibration on each handled click.
 */
public class ClickHelper {

    private final Vibrator vibrator;

    public ClickHelper(Context context) {
        VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        this.vibrator = vibratorManager.getDefaultVibrator();
    }

    public void handleClick() {
        vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
    }

    public void release() {
        vibrator.cancel();
    }
}
