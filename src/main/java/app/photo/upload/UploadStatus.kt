package app.photo.upload

/**
 * Transfer state of a shared photo record, stored in its status column.
 */
enum class UploadStatus(val status: Int) {
    SUCCESS(0),
    PENDING_UPLOAD(1),
    FAIL(2),
    PENDING_DOWNLOAD(3),
    PENDING_SYNC(4),
    PENDING_DELETE(5),
}
