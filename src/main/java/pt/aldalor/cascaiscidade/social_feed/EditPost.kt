/*
 * Lets the signed-in user edit an existing social feed post. onCreateView fills the screen from
 * shared preferences: the profile picture, the username and the post's current text, with the
 * cursor placed at the end of that text. It caps the text at 300 characters and shows a live
 * counter. setSubmitButton checks the text, sends it with an optional base64 photo to the back
 * office from an AsyncTask, and handles the Listener reply on the UI thread. Photos flow from
 * showPhotoPickMethodDialog through the camera or gallery to onActivityResult and then
 * addChosenPhoto, which fills chosen_photo; the submit step reads its drawable.
 */
package pt.aldalor.cascaiscidade.social_feed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject
import com.microsoft.appcenter.utils.HandlerUtils
import java.util.Calendar
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils

/**
 * The post id and user id come from shared preferences, not from fragment arguments, so they must
 * be stored before this screen opens.
 */
class EditPost : Fragment() {
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Limit enforced by the TextWatcher and shown as the denominator of the counter.
     */
    private val MAX_CHARACTERS = 300
    /**
     * Set by dispatchTakePictureIntent before the camera launches and read back in
     * onActivityResult, because the camera writes its photo to this MediaStore uri.
     */
    internal var uri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.social_feed_new_post, container, false)
        Utils.navigationBar(rootView, getString(R.string.app_name), requireActivity())
        // When the stored picture equals a fixed default address, Glide is skipped and the
        // layout's own placeholder stays in profile_image.
        if (!(App.instance.preferences.getString("ProfilePicture", "").equals("https://files.example/default/2036_photo.jpg"))) {
            Glide.with(requireContext())
                    .load(App.instance.preferences.getString("ProfilePicture", ""))
                    .apply(RequestOptions().centerCrop())
                    .into(rootView.findViewById(R.id.profile_image) as ImageView)
        }
        (rootView.findViewById(R.id.user_name) as TextView).text = App.instance.preferences.getString("Username", getString(R.string.no_session))
        // The add-photo control starts invisible, so the photo chooser wired below only opens if
        // the control is made visible again.
        rootView.findViewById<TextView>(R.id.add_photo).visibility = View.INVISIBLE

        (rootView.findViewById(R.id.comment_text) as EditText).setText(App.instance.preferences.getString("PostComment", ""))
        (rootView.findViewById(R.id.comment_text) as EditText).setSelection(App.instance.preferences.getString("PostComment", "")!!.length)
        rootView.findViewById<TextView>(R.id.add_photo).setOnClickListener {
            showPhotoPickMethodDialog()
        }
        // Asks for confirmation before leaving; "no" just closes the dialog and keeps the edits.
        rootView.findViewById<ImageView>(R.id.close).setOnClickListener {
            AlertDialog.Builder(requireActivity())
                    .setMessage(getString(R.string.edit_post))
                    .setNegativeButton(getString(R.string.nao), null)
                    .setPositiveButton(getString(R.string.sim)) { di, _ ->
                        di.dismiss()
                        requireActivity().onBackPressed()
                    }
                    .show()
        }
        setSubmitButton(rootView)
        // Only afterTextChanged does work; the other two callbacks are required by the interface.
        rootView.findViewById<EditText>(R.id.comment_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                when {
                    // Deleting inside afterTextChanged fires the watcher again, so extra text is
                    // trimmed one character per call. For example, typing a 301st character
                    // deletes it, the re-entry sees 300 characters, and the counter shows
                    // "300/300".
                    s.length > MAX_CHARACTERS -> s.delete(s.length - 1, s.length)
                    else -> rootView.findViewById<TextView>(R.id.character_count).text = "${s.length}/$MAX_CHARACTERS"
                }
            }
        })
        return rootView
    }

    /**
     * The anonymous AsyncTask keeps references to this fragment and rootView, and this annotation
     * suppresses the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private fun setSubmitButton(rootView: View) {
        rootView.findViewById<ImageView>(R.id.add_post).setOnClickListener {
            Log.e("BO", "POST click no botão")
            // This is the live Editable, so it is read again when converted to a string in the
            // background.
            val commentText = (rootView.findViewById(R.id.comment_text) as EditText).text
            when {
                // Both checks reduce to length >= 5. A three-letter text such as "Olá" falls to
                // the minimum-characters dialog instead.
                commentText.isNotEmpty() && commentText.length >= 5 -> {
                    Toast.makeText(requireActivity(), getString(R.string.submiting_new_post_edit), Toast.LENGTH_SHORT).show()
                    // Disabling the submit button, text and photo controls stops a second
                    // submission while the request runs. They are re-enabled in the response only
                    // if the fragment is still added.
                    it.isEnabled = false
                    (rootView.findViewById(R.id.comment_text) as EditText).isEnabled = false
                    rootView.findViewById<TextView>(R.id.add_photo).isEnabled = false
                    object : AsyncTask<Void, Void, Unit>() {
                        override fun doInBackground(vararg params: Void?) {
                            val jsonElement = JsonObject()
                            // The photo is taken from whatever chosen_photo shows. The
                            // BitmapDrawable cast matches the setImageBitmap call in
                            // addChosenPhoto, and with no drawable only "text" is sent.
                            val drawable = (rootView.findViewById(R.id.chosen_photo) as ImageView).drawable
                            jsonElement.addProperty("text", commentText.toString())
                            if (drawable != null) {
                                val bitmap = (drawable as BitmapDrawable).bitmap
                                val base64 = Utils.getImageBase64(bitmap)
                                jsonElement.addProperty("photo", base64)
                            }
                            // Ids missing from preferences are sent as 0 for the post and -1 for
                            // the user.
                            App.instance.backOffice.editPost(App.instance.preferences.getInt("PostId", 0), App.instance.preferences.getInt("UserId_", -1), jsonElement, object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    // The reply is moved to the UI thread before any view or
                                    // dialog is touched.
                                    HandlerUtils.runOnUiThread {
                                        if (isAdded) {
                                            it.isEnabled = true
                                            (rootView.findViewById(R.id.comment_text) as EditText).isEnabled = true
                                            rootView.findViewById<TextView>(R.id.add_photo).isEnabled = true
                                        }
                                        // A null response counts as success; any non-null value
                                        // shows the generic error dialog.
                                        if (response == null) {
                                            // The toast needs an attached activity, while
                                            // activity?.onBackPressed() below does nothing once it
                                            // is gone.
                                            if (activity != null)
                                                Toast.makeText(activity, requireContext().getString(R.string.success_post_edit), Toast.LENGTH_SHORT).show()
                                            // Skipped when the user has already left the screen.
                                            activity?.onBackPressed()
                                        } else if (isAdded) {
                                            AlertDialog.Builder(requireActivity())
                                                    .setMessage(getString(R.string.error_message))
                                                    .setNeutralButton(getString(R.string.ok), null)
                                                    .show()
                                        }
                                    }
                                }
                            })
                        }
                    }.execute()
                }
                else -> AlertDialog.Builder(requireActivity())
                        .setMessage(getString(R.string.minimum_caracthers))
                        .setNeutralButton(getString(R.string.ok), null)
                        .show()
            }
        }
    }

    private fun showPhotoPickMethodDialog() {
        // The which values match the item order set at the bottom: index 0 is the camera and index
        // 1 is the gallery.
        val listPhotoMethodOptionsDialogListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> dispatchTakePictureIntent()
                1 -> {
                    val photoPickerIntent = Intent(Intent.ACTION_PICK)
                    photoPickerIntent.type = "image/*"
                    try {
                        // Launching the picker can throw SecurityException, which is shown as the
                        // permissions message instead of crashing.
                        startActivityForResult(photoPickerIntent, IMAGE_FROM_GALLERY)
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                        AlertDialog.Builder(requireActivity())
                                .setMessage(getString(R.string.no_permissions_camera))
                                .setNeutralButton(getString(R.string.close), null)
                                .show()
                    }
                }
            }
            // The dialog is dismissed whichever item was picked, including after the error dialog
            // opens.
            dialog.dismiss()
        }
        AlertDialog.Builder(requireActivity())
                .setItems(arrayOf<CharSequence>(getString(R.string.take_picture), getString(R.string.choose_from_gallery)), listPhotoMethodOptionsDialogListener)
                .show()
    }


    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        // The title is the app name followed by the current time in milliseconds.
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + Calendar.getInstance().timeInMillis)
        try {
            // The row is inserted before launch, so a full-size image lands at uri and outlives
            // the Intent round trip. A SecurityException from this insert goes to the catch below.
            uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // When no app can handle the capture Intent, nothing is launched and no result comes
            // back.
            if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            AlertDialog.Builder(requireActivity())
                    .setMessage(getString(R.string.no_permissions_camera))
                    .setNeutralButton(getString(R.string.close), null)
                    .show()
        }
    }

    /**
     * A successful camera capture takes the first branch and decodes the file behind uri. A
     * successful gallery pick with data takes the second branch. A cancel or failure matches
     * neither inner case, so nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // With EXTRA_OUTPUT the photo is read back from the MediaStore uri inserted before
            // launch, whether or not the camera app returns a data Intent.
            data == null || resultCode != Activity.RESULT_OK || requestCode == REQUEST_IMAGE_CAPTURE -> when {
                resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE -> try {
                    // Decode or path errors are logged and leave the current photo in place.
                    addChosenPhoto(BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri!!, requireActivity())))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            requestCode == IMAGE_FROM_GALLERY -> {
                val imageUri = data.data
                try {
                    // A null imageUri throws NullPointerException, which this catch handles too.
                    val selectedImage = BitmapFactory.decodeStream(requireActivity().contentResolver.openInputStream(imageUri!!))
                    addChosenPhoto(selectedImage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun addChosenPhoto(selectedImage: Bitmap) {
        // The view is null once onDestroyView has run, so a late result is dropped instead of
        // touching a dead layout.
        val view = view
        if (view != null) {
            val imageView = view.findViewById<ImageView>(R.id.chosen_photo)
            imageView?.setImageBitmap(selectedImage)
        }
    }

    override fun onDestroyView() {
        // Hides the keyboard while the window token still exists. This relies on view being
        // non-null when onDestroyView is called.
        val imm = this.view!!.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.view?.windowToken, 0)
        super.onDestroyView()
    }
}
