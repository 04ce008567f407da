package pt.aldalor.cascaiscidade.photos.selfie

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.io.FileOutputStream
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

/**
 * Shows the photo TakeAPhoto just saved at the "PHOTO_PATH" argument with a sticker over it. The
 * user drags the sticker into place; save writes the photo with the sticker back to the same
 * file, and share saves it and hands it to another app.
 */
class PhotoAddSticker : Fragment() {

    private lateinit var photoPath: String
    private var photo: Bitmap? = null
    private lateinit var photoView: ImageView
    private lateinit var sticker: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.photo_add_sticker, container, false)
        Utils.navigationBar(rootView, getString(R.string.selfies_label), requireActivity())

        // The argument is required; a missing path throws here.
        photoPath = requireArguments().getString("PHOTO_PATH")!!
        // decodeFile gives null for an unreadable file, and savePhoto then returns false.
        photo = BitmapFactory.decodeFile(photoPath)

        photoView = rootView.findViewById(R.id.chosen_photo)
        photoView.setImageBitmap(photo)

        sticker = rootView.findViewById(R.id.sticker)
        sticker.setImageResource(STICKER)
        sticker.setOnTouchListener(StickerDragListener())

        rootView.findViewById<Button>(R.id.save_photo).setOnClickListener {
            if (savePhoto()) {
                Toast.makeText(activity, getString(R.string.photo_saved), Toast.LENGTH_SHORT).show()
                // Back to the camera for the next photo.
                requireActivity().onBackPressed()
            } else {
                Toast.makeText(activity, getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show()
            }
        }

        rootView.findViewById<Button>(R.id.share_button).setOnClickListener {
            if (savePhoto()) {
                sharePhoto()
            } else {
                Toast.makeText(activity, getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show()
            }
        }

        return rootView
    }

    /**
     * Draws the sticker on a copy of the photo where it sits on screen and writes the result over
     * the photo file. The photo is shown fitCenter, so the sticker's place in the view is mapped
     * to bitmap pixels through the inverse of the image matrix.
     */
    private fun savePhoto(): Boolean {
        val source = photo ?: return false
        return try {
            // A Canvas needs a mutable bitmap, which the decoded photo may not be, so the sticker
            // is drawn on an ARGB_8888 copy.
            val result = source.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(result)

            val inverse = Matrix()
            photoView.imageMatrix.invert(inverse)
            // Both x values are relative to the shared parent. Subtracting the photo's position
            // and padding gives the sticker's place inside the image content.
            val left = sticker.x - photoView.x - photoView.paddingLeft
            val top = sticker.y - photoView.y - photoView.paddingTop
            val rect = RectF(left, top, left + sticker.width, top + sticker.height)
            // The view shows the bitmap scaled, so the rectangle is mapped back to bitmap pixels.
            // For a 2000 px wide photo shown 1000 px wide, the matrix scales by 0.5 and its
            // inverse by 2, so a left edge at 270 view px lands at 540 bitmap px.
            inverse.mapRect(rect)

            val drawable = ContextCompat.getDrawable(requireContext(), STICKER)!!
            drawable.setBounds(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
            drawable.draw(canvas)

            // The original file is overwritten at JPEG quality 100. The result of compress is what
            // savePhoto returns.
            FileOutputStream(photoPath).use { result.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun sharePhoto() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/jpeg"
            // Same FileProvider authority ImagePager shares through.
            val uri = FileProvider.getUriForFile(requireActivity(), requireActivity().packageName + ".provider", File(photoPath))
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant, the receiving app cannot read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_method)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Moves the sticker with the finger.
     */
    private inner class StickerDragListener : View.OnTouchListener {
        private var offsetX = 0f
        private var offsetY = 0f

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The offset keeps the point first touched under the finger, so the sticker
                    // does not jump its corner to the touch. Raw screen coordinates are used
                    // because the view's own coordinates shift as it moves.
                    offsetX = v.x - event.rawX
                    offsetY = v.y - event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    v.x = event.rawX + offsetX
                    v.y = event.rawY + offsetY
                }
            }
            // The gesture is claimed on ACTION_DOWN; otherwise the MOVE events would not arrive.
            return true
        }
    }

    companion object {
        private val STICKER = R.drawable.watermark
    }
}
