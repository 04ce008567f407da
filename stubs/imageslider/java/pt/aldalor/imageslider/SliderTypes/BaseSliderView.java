// Stand-in for the pt.aldalor.imageslider fork's BaseSliderView (one slide of a SliderLayout).
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * One slide: an image given by URL (with placeholder and error drawables) or by drawable
 * resource, shown with a scale type, with an optional click listener.
 */
public abstract class BaseSliderView {

    public enum ScaleType {
        CenterCrop,
        CenterInside
    }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    /**
     * Read when the slide's view is built. A public field so that Kotlin's
     * {@code slider.scaleType = ...} compiles next to the fluent {@link #setScaleType}.
     */
    public ScaleType scaleType = ScaleType.CenterCrop;

    protected final Context context;
    protected String url;
    protected int imageRes;
    protected int placeholderRes;
    protected int errorRes;
    private OnSliderClickListener clickListener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    /**
     * Shows a drawable resource instead of a URL.
     */
    public BaseSliderView image(int res) {
        imageRes = res;
        url = null;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        scaleType = type;
        return this;
    }

    public void setOnSliderClickListener(OnSliderClickListener listener) {
        clickListener = listener;
    }

    /**
     * Builds a new view for this slide; called by SliderLayout each time the page is shown.
     */
    public abstract View getView();

    /**
     * Applies the scale type, starts the image load and wires the click listener.
     */
    protected void bindImage(ImageView target) {
        if (scaleType == ScaleType.CenterInside) {
            target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (url != null) {
            Glide.with(context)
                    .load(url)
                    .placeholder(placeholderRes)
                    .error(errorRes)
                    .into(target);
        } else if (imageRes != 0) {
            Glide.with(context).load(imageRes).into(target);
        }

        if (clickListener != null) {
            target.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onSliderClick(BaseSliderView.this);
                    }
                }
            });
        }
    }
}
