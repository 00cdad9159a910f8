package ac

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object VibrationUtils {
    /** Vibrates once in the pattern (off and on times in ms). */
    @JvmStatic
    fun vibrate(context: Context, pattern: LongArray) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        if (vibrator.hasVibrator()) {
            // The repeat index -1 plays the pattern once; an index of 0 or more would loop it from
            // there.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }
}
