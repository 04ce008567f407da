package pt.aldalor.cascaiscidade

import android.content.Context
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.Locale

import pt.aldalor.cascaiscidade._libraries.ContextWrapper

/**
 * Shows one image over the whole screen. Extras: "ImagePath", a URL or a local file path, and the
 * optional "Theme" shown as the title.
 */
class FullScreenImage : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Resources follow the language saved under "Language", with Portuguese used when none is
        // saved.
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_image)

        // A missing Theme extra gives an empty title.
        Utils.navigationBar(this, intent.getStringExtra("Theme") ?: "")

        // Glide accepts either a URL or a path. The image is scaled to fit without cropping, and a
        // failed load shows image_not_found.
        Glide.with(this)
            .load(intent.getStringExtra("ImagePath"))
            .apply(RequestOptions().fitCenter().error(R.drawable.image_not_found))
            .into(findViewById<ImageView>(R.id.image))
    }
}
