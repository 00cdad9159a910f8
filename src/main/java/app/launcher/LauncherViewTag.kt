package app.launcher

/** A launcher window position: the window params' x and y. */
data class LauncherViewTag(val x: Int, val y: Int)
