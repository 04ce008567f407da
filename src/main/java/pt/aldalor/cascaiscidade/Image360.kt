package pt.aldalor.cascaiscidade

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

import pt.aldalor.cascaiscidade._libraries.ContextWrapper

/**
 * Shows the 360 panorama stored at the extra "file" at screen height; dragging pans it sideways.
 */
class Image360 : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_360)

        Utils.navigationBar(this, getString(R.string.images_360))

        val imageView = findViewById<ImageView>(R.id.image)
        val path = intent.getStringExtra("file")

        // The file is decoded at the smallest power-of-two reduction that still covers the screen
        // height, so a large panorama fits in memory.
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // Reads the bounds only, without allocating pixels. outHeight is used next.
        BitmapFactory.decodeFile(path, bounds)
        val screenHeight = resources.displayMetrics.heightPixels
        var sampleSize = 1
        // For example, a file 4000 px tall on a 1080 px screen: 2000 ≥ 1080 gives 2, then 1000 <
        // 1080 stops, so the image is decoded at 2000 px.
        while (bounds.outHeight / (sampleSize * 2) >= screenHeight)
            sampleSize *= 2
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(path, options)

        // decodeFile returns null when it cannot read the file.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap)
        else
            imageView.setImageResource(R.drawable.image_not_found)
    }
}
