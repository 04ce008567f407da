package pt.aldalor.cascaiscidade.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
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
import pt.aldalor.backend.services.Listener
import pt.aldalor.cascaiscidade.App
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.Utils
import java.util.Calendar

class NewPost : Fragment() {

    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    private val MAX_CHARACTERS = 300
    internal var uri : Uri? = null


    /**
     * Pertence ao Layout "social_feed_new_post"
     * Aqui é criado o layout para novo post
     * Chama o método de setSubbmitButton
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.social_feed_new_post, container, false)

        Utils.navigationBar(v, getString(R.string.new_post_top), activity!!)

        //IMAGEM DO UTILIZADOR
        if (App.instance.preferences.getString("ProfilePicture", "") != "" && App.instance.preferences.getString("ProfilePicture", "") != "https://media.example/filesevent/2036_photo.jpg") {
            Glide.with(requireContext()).load(App.instance.preferences.getString("ProfilePicture", "")).
                apply(RequestOptions().centerCrop()).into(v.findViewById(R.id.profile_image))
        }
        v.findViewById<TextView>(R.id.user_name).text = App.instance.preferences.getString("Username", getString(R.string.no_session))

        v.findViewById<TextView>(R.id.add_photo).setOnClickListener { showPhotoPickMethodDialog() }

        v.findViewById<ImageView>(R.id.close).setOnClickListener{
            AlertDialog.Builder(activity).setMessage(getString(R.string.cancel_post)).
                    setNegativeButton(getString(R.string.nao), null).setPositiveButton(getString(R.string.sim), DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        requireActivity().onBackPressed()
                    }).show()
        }

        setSubmitButton(v)


        v.findViewById<EditText>(R.id.comment_text).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                var inputLength = s!!.length
                if(inputLength > MAX_CHARACTERS) {
                    // Removes only the last character, so input beyond MAX_CHARACTERS is trimmed
                    // from the end; the counter is updated only while the length is within the
                    // limit (e.g. 301 becomes 300 and the text watcher fires again).
                    s.delete(inputLength - 1, inputLength)
                } else {
                    v.findViewById<TextView>(R.id.character_count).text = "$inputLength/$MAX_CHARACTERS"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })


        return v
    }

    /**
     * Pertence ao Layout "social_feed_new_post"
     * Verifica o conteúdo do campo de texto.
     * Caso respeite todas as regras submete o post para o servidor.
     * Se tiver uma imagem, envia-a também.
     * Senão envia apenas o texto.
     */
    private fun setSubmitButton(v: View) {
        v.findViewById<ImageView>(R.id.add_post).setOnClickListener { button ->
            Log.e("BO", "POST click no botão")
            val postTextEditText = v.findViewById<EditText>(R.id.comment_text)

            val text: Editable = postTextEditText.text
            // Texts shorter than 5 characters, including empty ones, are rejected before any
            // controls are disabled, so the user can still edit.
            if (text.isEmpty() || text.length < 5) {
                AlertDialog.Builder(activity).setMessage(getString(R.string.minimum_caracthers)).
                        setNeutralButton(getString(R.string.ok), null).show()
                return@setOnClickListener
            }

            Toast.makeText(activity, getString(R.string.submiting_new_post), Toast.LENGTH_SHORT).show()
            // Button, text field and photo picker stay disabled until the fragment leaves; on an
            // error response they are not re-enabled.
            button.isEnabled = false
            postTextEditText.isEnabled = false
            val add_photo = v.findViewById<TextView>(R.id.add_photo)
            add_photo.isEnabled = false
            object : AsyncTask<Void, Void, Any>() {
                override fun doInBackground(vararg params: Void) {
                    val postData: JsonObject = JsonObject()
                    // The photo to send is whatever drawable the ImageView holds, so a post
                    // includes a picture exactly when addChosenPhoto has run; the cast assumes it
                    // was set from a Bitmap.
                    val photo : ImageView = v.findViewById<ImageView>(R.id.chosen_photo)
                    val drawable = photo.drawable
                    postData.addProperty("text", text.toString())
                    if (drawable != null) {
                        val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
                        postData.addProperty("photo", Utils.getImageBase64(bitmap))
                    }

                    App.instance.getBackOffice().addNewPost(postData, object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            // The response can arrive after the fragment is detached, so the UI
                            // work runs on the main thread and checks isAdded before touching the
                            // activity or resources.
                            HandlerUtils.runOnUiThread(Runnable{
                                if(isAdded) {
                                    // A null response is treated as a failure and keeps the user
                                    // on this screen with an error dialog.
                                    if(response != null) {
                                        if(activity != null) {
                                            Toast.makeText(activity, requireContext().getString(R.string.success_post), Toast.LENGTH_SHORT).show()
                                        }

                                        requireActivity().onBackPressed()
                                    } else {
                                        AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).
                                                setNeutralButton(getString(R.string.ok), null).show()
                                    }
                                }
                            })
                        }
                    })
                }
            }.execute()

        }
    }

    /**
     * Pertence ao Layout "social_feed_new_post"
     * Necessário este método em forma de AlertDialog para optar entre tirar uma foto
     * ou escolher através da galeria; a primeira opção abre a câmara e a segunda
     * abre a galeria com ACTION_PICK, consoante o utilizador tenha escolhido.
     */
    private fun showPhotoPickMethodDialog() {
        // which is the index into items below: 0 is the camera, 1 the gallery.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> dispatchTakePictureIntent()
                1 -> {
                    // If you have given permission for you app to access you photo gallery
                    val galleryIntent = Intent(Intent.ACTION_PICK)

                    // Sets the type as images/*. This ensures only components of type image are
                    // selected
                    galleryIntent.type = "image/*"
                    try{
                        // A SecurityException when starting the picker is shown as a permission
                        // message instead of crashing.
                        startActivityForResult(galleryIntent, IMAGE_FROM_GALLERY)
                    } catch (e: SecurityException){
                        e.printStackTrace()
                        AlertDialog.Builder(activity).setMessage(getString(R.string.no_permissions_camera)).setNeutralButton(getString(R.string.close), null).show()
                    }

                    // Code to handle the intent return delegated to
                    // onActivityResult method
                }
            }
            dialog.dismiss()
        }
        val items: Array<CharSequence> = arrayOf(getString(R.string.take_picture),
                getString(R.string.choose_from_gallery))
        AlertDialog.Builder(activity).setItems(items, dialogClickListener).show()
    }

    /**
     * Pertence ao Layout "social_feed_new_post"
     * Abre o prompt para tirar uma fotografia
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        val destination_file_name = getString(R.string.app_name)
        // The title gets the current time in milliseconds so each capture gets a distinct
        // MediaStore entry.
        values.put(MediaStore.Images.Media.TITLE, destination_file_name + Calendar.getInstance().timeInMillis)


        try{
            // The MediaStore row is created before the camera starts so the camera writes its
            // full-size image to this uri.
            uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

            // The camera is started only when some activity can handle the intent; otherwise
            // nothing happens and no message is shown.
            if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        } catch (e: SecurityException){
            e.printStackTrace()
            AlertDialog.Builder(activity).setMessage(getString(R.string.no_permissions_camera)).setNeutralButton(getString(R.string.close), null).show()
        }
    }

    /**
     * Pertence ao Layout "social_feed_new_post"
     * Método é chamado quando a câmara ou a galeria invocadas pelos métodos anteriores terminam,
     * lê a imagem em forma de bitmap e mostra-a com addChosenPhoto
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A camera capture can return RESULT_OK with or without an Intent because the image was
        // written to the EXTRA_OUTPUT uri, so that case is handled here before the early return;
        // the bitmap is then read back from uri, not from data.
        if (data == null || resultCode != Activity.RESULT_OK || requestCode == REQUEST_IMAGE_CAPTURE) {
            if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE){
                try {
                    // uri is only set by dispatchTakePictureIntent, and a failed decode or missing
                    // path ends in the catch below, which leaves the chosen photo unchanged.
                    val path : String? = Utils.getRealPathFromURI(uri!!, requireActivity())
                    val selectedImage: Bitmap? = BitmapFactory.decodeFile(path)

                    addChosenPhoto(selectedImage!!)

                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
            return
        }
        when (requestCode) {
            IMAGE_FROM_GALLERY -> {
                val imageUri : Uri? = data.data
                try {
                    // A null uri or undecodable stream throws, and the catch below leaves the
                    // chosen photo unchanged.
                    val selectedImage : Bitmap? = BitmapFactory.decodeStream(requireActivity().contentResolver.openInputStream(imageUri!!))
                    addChosenPhoto(selectedImage!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Pertence ao Layout "social_feed_new_post"
     * Coloca dentro do ImageView a imagem que o utilizador escolheu
     */
    private fun addChosenPhoto(selectedImage : Bitmap){
        // Does nothing if the view is already gone.
        view?.findViewById<ImageView>(R.id.chosen_photo)?.setImageBitmap(selectedImage)
    }

    override fun onDestroyView() {

        // Hides the keyboard before the view is destroyed, while the window token is still
        // available.
        val imm = view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        super.onDestroyView()

    }
}
