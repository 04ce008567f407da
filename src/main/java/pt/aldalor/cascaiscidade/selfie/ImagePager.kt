/*
 * Shows the photos in the app's own folder under the public Pictures directory as a swipeable
 * full-screen pager, with buttons to delete or share the visible photo. onCreateView first builds
 * the list of paths, then attaches the adapter and jumps to a saved or passed-in position. The
 * images list and the pager's current item are shared state: the adapter reads paths by position,
 * and both share and delete act on the path at the current item. Deleting removes the file, tells
 * the gallery fragment and leaves this screen.
 */
package pt.aldalor.cascaiscidade.selfie

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import pt.aldalor.cascaiscidade.R
import pt.aldalor.cascaiscidade.STORAGE_PERMISSIONS
import pt.aldalor.cascaiscidade.Utils
import pt.aldalor.cascaiscidade.photos.selfie.PhotoGallery

class ImagePager : Fragment() {

    companion object {
        private val STATE_POSITION = "STATE_POSITION"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.image_pager, container, false)
        Utils.navigationBar(rootView, getString(R.string.selfies_label), activity!!)
        setButtonsOnClick(rootView)

        // Must run before the adapter is attached, because getCount and instantiateItem read
        // images.
        fetchPhotoPaths()

        val injectedPosition = arguments!!.getInt("PagerPosition", 0)
        // A position saved before recreation wins over the argument: if the user swiped to page 3
        // and rotated, page 3 is shown again, not the page first passed in.
        val desiredPosition = savedInstanceState?.getInt(STATE_POSITION) ?: injectedPosition

        pager = rootView.findViewById<ViewPager>(R.id.pager)
        pager!!.adapter = ImagePagerAdapter()
        pager!!.currentItem = desiredPosition

        return rootView
    }

    private fun fetchPhotoPaths(){
        images = ArrayList()
        // The folder is created if missing; listFiles returns null for a path that is not a
        // directory, which the safe call below turns into an empty list.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name))
        if (!folder.exists()) {
            folder.mkdirs()
        }

        // Only entries with an extension are treated as photos
        folder.listFiles()?.map {
            if(it.name.contains(".")) {
                // Paths keep the order listFiles gives, which File does not guarantee, so
                // positions only mean something within this list.
                images!!.add(it.path)
            }
        }
    }

    private var images: ArrayList<String>? = null
    private var pager: ViewPager? = null


    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the visible page index so onCreateView can restore it after recreation.
        outState.putInt(STATE_POSITION, pager!!.currentItem)
    }


    private inner class ImagePagerAdapter : PagerAdapter() {

        private val inflater: LayoutInflater = activity!!.layoutInflater

        override fun getCount(): Int {
            return images!!.size
        }

        /**
         * Each page gets its own inflated layout, and Glide shows the placeholder drawable until
         * the file loads. The layout itself is returned as the page key.
         */
        override fun instantiateItem(view: ViewGroup, position: Int): Any {
            val imageLayout = inflater.inflate(R.layout.image_fullscreen, view, false)
            val imageView = imageLayout.findViewById<ImageView>(R.id.image)

            Glide.with(this@ImagePager)
                .load(File(images!![position]))
                .apply(RequestOptions().centerCrop().centerInside().placeholder(R.drawable.image_not_found))
                .into(imageView)

            view.addView(imageLayout, 0)
            return imageLayout
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // An identity check is enough because instantiateItem returns the page view as its
            // key.
            return view == `object`
        }

        /**
         * The adapter keeps no state of its own; the page index is restored through STATE_POSITION
         * instead.
         */
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

        override fun saveState(): Parcelable? {
            return null
        }

        override fun startUpdate(container: View) {}

        override fun finishUpdate(container: View) {}

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the same view that instantiateItem added.
            container.removeView(`object` as View)
        }
    }


    private fun setButtonsOnClick(rootView: View){
        val deleteButton = rootView.findViewById<ImageView>(R.id.button_removepicture)
        deleteButton.setOnClickListener({
            showConfirmDeletionDialog()
        })

        val shareButton = rootView.findViewById<ImageView>(R.id.button_share_picture)
        shareButton.setOnClickListener({
            // Shares at once only when permissions are already held; otherwise sharing waits for
            // onRequestPermissionsResult.
            if(Utils.checkStoragePermissions(this)) {
                shareImage()
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any other request code, or a denial, shows a toast and opens the app's settings screen.
        if(requestCode == STORAGE_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)){
            shareImage()
        } else {
            Toast.makeText(activity, getString(R.string.storage_permission), Toast.LENGTH_LONG).show()
            Utils.startInstalledAppDetailsActivity(activity)
        }
    }

    private fun shareImage(){
        try {
            val path = images!![pager!!.currentItem]
            val file = File(path)

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "image/png"
            // The file is exposed through the FileProvider authority "<packageName>.provider". Any
            // exception here is only printed, so the user sees nothing.
            val bmpUri = FileProvider.getUriForFile(activity!!, activity!!.packageName+".provider", file)
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
            startActivity(shareIntent)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun showConfirmDeletionDialog(){
        AlertDialog.Builder(activity!!)
            .setMessage(getString(R.string.confirm_delete_photo))
            .setNegativeButton(getString(R.string.no), null)
            .setPositiveButton(getString(R.string.sim),
                DialogInterface.OnClickListener { _, _ ->
                    val path = images!![pager!!.currentItem]
                    val file = File(path)
                    file.delete()
                    // The cast needs a fragment tagged "PhotoGallery" in the activity's manager,
                    // which is told the deleted path.
                    val photoGallery = activity!!.supportFragmentManager.findFragmentByTag("PhotoGallery") as PhotoGallery
                    photoGallery.refreshView(path)
                    // Returns to the previous screen instead of removing the page from this pager.
                    activity!!.onBackPressed()
                }).show()
    }


}
