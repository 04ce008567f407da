// Stand-in for the pt.aldalor.imageslider fork's DefaultSliderView (an image-only slide).
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A slide that is just a full-size image.
 */
public class DefaultSliderView extends BaseSliderView {

    public DefaultSliderView(Context context) {
        super(context);
    }

    /**
     * Loads the image from a URL, showing placeholderRes while loading and errorRes on failure.
     */
    public BaseSliderView setUrl(String url, int placeholderRes, int errorRes) {
        this.url = url;
        this.placeholderRes = placeholderRes;
        this.errorRes = errorRes;
        this.imageRes = 0;
        return this;
    }

    @Override
    public View getView() {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bindImage(imageView);
        return imageView;
    }
}
