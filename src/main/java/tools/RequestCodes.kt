package tools

/** startActivityForResult codes shared by the screens that ask for a picture and ActivityRoot, which takes the result. */
object RequestCodes {
    const val CAMERA = 1401
    const val GALLERY = 1402
    const val CAMERA_IMAGE = CAMERA
    const val GALLERY_IMAGE = GALLERY
}
