package extensions

import android.view.View

/** Makes the view visible. */
fun View.show() {
    visibility = View.VISIBLE
}

/** Hides the view and frees its space (GONE). */
fun View.hide() {
    // GONE rather than INVISIBLE, so the layout closes the gap the view leaves.
    visibility = View.GONE
}
