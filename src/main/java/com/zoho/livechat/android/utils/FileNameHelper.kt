package com.zoho.livechat.android.utils

/**
 * Names of the files the chat keeps on the device.
 */
object FileNameHelper {

    /**
     * The file's name with the message id before its extension, so two messages' files of one name
     * don't meet: ("report.pdf", 17) gives "report_17.pdf", ("notes", 17) "notes_17". Path
     * separators in the name become "_".
     */
    fun getFileName(fileName: String?, id: Long): String {
        val name = (fileName ?: "file").replace('/', '_').replace('\\', '_')
        val dot = name.lastIndexOf('.')
        // A dot at the very start is not taken as an extension, so ".env" gives ".env_17".
        return if (dot > 0) name.substring(0, dot) + "_" + id + name.substring(dot) else name + "_" + id
    }
}
