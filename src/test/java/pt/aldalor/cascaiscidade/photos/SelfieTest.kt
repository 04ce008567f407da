/*
 * Drives the selfie flow through MainActivity under Robolectric. Each test grants permissions and
 * opens the selfie screen through camera(), clicks through TakeAPhoto, PhotoGallery, ImagePager or
 * PhotoAddSticker, and checks the fragment that shown() returns after idle(). Test photos are real
 * JPEG files that photo() writes into the app-named folder under the public Pictures directory, so
 * the gallery, the pager's delete and share, and the sticker save all act on files the test can
 * count or read back. The focus test reads the fragment's private camera by reflection, then sets
 * up and calls back into that shadowed device.
 */
package pt.aldalor.cascaiscidade.photos

import android.Manifest
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.hardware.Camera
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import pt.aldalor.cascaiscidade.AppJobTest
import pt.aldalor.cascaiscidade.MainActivity
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.photos.selfie.PhotoAddSticker
import pt.aldalor.cascaiscidade.photos.selfie.PhotoGallery
import pt.aldalor.cascaiscidade.photos.selfie.TakeAPhoto
import pt.aldalor.cascaiscidade.selfie.ImagePager
import java.io.File
import java.io.FileOutputStream

/** J34: the selfie camera's gallery and sticker screens, and its tap to focus on Robolectric's stand-in camera. */
@RunWith(RobolectricTestRunner::class)
class SelfieTest : AppJobTest() {

    /**
     * Writes a 60 by 80 ARGB bitmap as a JPEG at quality 90 and returns the file; the sticker test
     * relies on those 60 by 80 dimensions when it checks the bitmap it shows.
     */
    private fun photo(name: String): File {
        // As on a device, the public folders are inside the external storage (the host keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // mkdirs runs on every call and returns false on a folder that already exists, so several
        // photos in one test share the same folder.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            RuntimeEnvironment.getApplication().getString(R.string.app_name)).apply { mkdirs() }
        return File(folder, name).also { file ->
            FileOutputStream(file).use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    /**
     * Grants camera and storage permissions, with READ_MEDIA_IMAGES given by its string name,
     * before the selfies click, so the screen opens without a permission prompt. Returns the
     * activity so callers can read the intents it starts.
     */
    private fun camera(): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES")
        val activity = main()
        activity.findViewById<View>(R.id.selfies_button).performClick()
        idle()
        return activity
    }

    @Test
    fun aTapFocusesOnThatSpotAndAFailedFocusGivesTheShutterBack() {
        // Registered before camera() so the front camera's info is in place when TakeAPhoto opens
        // its device.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        camera()
        val photo = shown() as TakeAPhoto
        val preview = photo.requireView().findViewById<SurfaceView>(R.id.camera_preview_view)
        // the surface a device makes for the preview, and a camera that focuses on a spot
        photo.surfaceCreated(preview.holder)
        // mCamera is private in TakeAPhoto, so reflection reads the Camera it opened. The shadow
        // parameters set next belong to that same instance.
        val device = TakeAPhoto::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(photo) as Camera
        // Auto focus plus one allowed focus area lets a tap set a focus area. single() below fails
        // the test unless exactly one area was set.
        shadowOf(device.parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO)
        shadowOf(device.parameters).setMaxNumFocusAreas(1)
        // An ACTION_UP at the preview's centre (width / 2, height / 2) is the tap. The focus area
        // derived from it must carry a weight in the range asserted next.
        preview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, preview.width / 2f, preview.height / 2f, 0))
        // the camera takes area weights from 1 to 1000
        assertTrue(device.parameters.focusAreas.single().weight in 1..1000)

        val capture = photo.requireView().findViewById<View>(R.id.button_capture)
        // The shutter stays disabled while focusing is pending. Reporting a failed focus through
        // the shadow's callback must enable it again.
        assertFalse(capture.isEnabled)
        shadowOf(device).invokeAutoFocusCallback(false, device)
        assertTrue(capture.isEnabled)
    }

    @Test
    fun galleryListsTheSelfiesAndThePagerDeletesOne() {
        // Two photos make the grid count 2. `first` is kept only to reach the folder afterwards.
        val first = photo("IMG_1.jpg")
        photo("IMG_2.jpg")
        camera()
        shown()!!.requireView().findViewById<View>(R.id.button_gallery).performClick()
        idle()
        val gallery = shown() as PhotoGallery
        val grid = gallery.requireView().findViewById<RecyclerView>(R.id.photo_grid)
        assertEquals(2, grid.adapter!!.itemCount)

        // Position 0 opens the pager. The delete removes whichever of the two files the adapter
        // put first.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val pager = shown() as ImagePager
        pager.requireView().findViewById<View>(R.id.button_removepicture).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The same grid adapter drops to one item and the folder holds one file, so the delete
        // reached both the list and the disk, and the gallery is on top again.
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals(1, first.parentFile!!.listFiles()!!.size)
        assertTrue(shown() is PhotoGallery)
    }

    @Test
    fun thePagerSharesThePhotoThroughTheAppsProvider() {
        // Only one photo exists, so grid position 0 is this file and the shared URI's path must
        // end in its name.
        val file = photo("IMG_4.jpg")
        val activity = camera()
        shown()!!.requireView().findViewById<View>(R.id.button_gallery).performClick()
        idle()
        (shown() as PhotoGallery).requireView().findViewById<RecyclerView>(R.id.photo_grid).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        (shown() as ImagePager).requireView().findViewById<View>(R.id.button_share_picture).performClick()
        // nextStartedActivity takes the share intent. Its stream URI must use the app provider's
        // content scheme and authority rather than a file path.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://pt.aldalor.cascaiscidade.provider", "${uri.scheme}://${uri.authority}")
        assertTrue(uri.toString(), uri.path!!.endsWith(file.name))
    }

    @Test
    fun stickerScreenSavesThePhotoWithTheSticker() {
        val file = photo("IMG_3.jpg")
        // Bytes are read before the screen opens so the saved file can be compared afterwards.
        val before = file.readBytes()
        val activity = camera()
        // PhotoAddSticker receives the file path in its PHOTO_PATH argument and is pushed directly
        // with performTransaction instead of through the camera flow.
        val sticker = PhotoAddSticker().apply { arguments = Bundle().apply { putString("PHOTO_PATH", file.path) } }
        activity.performTransaction(sticker)
        idle()
        val shownPhoto = (sticker.requireView().findViewById<android.widget.ImageView>(R.id.chosen_photo).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // 60 to 80 is the size photo() wrote, so the ImageView holds a bitmap of the file's own
        // size.
        assertEquals(60 to 80, shownPhoto.width to shownPhoto.height)
        sticker.requireView().findViewById<View>(R.id.save_photo).performClick()
        idle()
        assertEquals(activity.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast())
        // The file's bytes must change on save, which shows the sticker was written into the same
        // file, and the sticker screen must no longer be the one shown.
        assertFalse(before.contentEquals(file.readBytes()))
        assertNotEquals(sticker, shown())
    }
}
