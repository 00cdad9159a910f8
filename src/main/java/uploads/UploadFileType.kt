package uploads

/** What a sent message carries, as the server's send call takes it: text, or a file of a kind. */
enum class UploadFileType { Text, Image, Video, Audio, File }
