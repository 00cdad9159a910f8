package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object DialogHelper {
    /** Shows a message in a dialog with one button that closes it. */
    @JvmStatic
    fun show(activity: Activity, message: String, positiveButtonText: String) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
