package dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object DialogHelper {
    /** Shows a message in a dialog with one button that closes it. */
    @JvmStatic
    fun show(activity: Activity, message: String, positiveButtonText: String) {
        // No title and no second button. Back or a tap outside also closes the dialog, since the
        // builder is cancelable by default.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(positiveButtonText) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /** A dialog builder in the activity's theme, for a dialog with a custom view. */
    @JvmStatic
    fun createDialogBuilder(activity: AppCompatActivity): AlertDialog.Builder = AlertDialog.Builder(activity)
}
