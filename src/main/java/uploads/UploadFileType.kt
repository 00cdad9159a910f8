package uploads

/** What a sent message carries, as the server's send call takes it. */
enum class UploadFileType { Text }
