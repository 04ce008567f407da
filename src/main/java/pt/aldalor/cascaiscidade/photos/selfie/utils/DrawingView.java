package pt.aldalor.cascaiscidade.photos.selfie.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay on the camera preview that draws the tap-to-focus square.
 */
public class DrawingView extends View {

    private boolean haveTouch = false;
    private Rect touchArea;
    private final Paint paint;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is in pixels, not dp.
        paint.setStrokeWidth(2);
    }

    /**
     * The square is drawn on the next invalidate while touch is true.
     */
    public void setHaveTouch(Boolean touch, Rect rect) {
        // This does not invalidate; the caller must do so for the change to show.
        haveTouch = touch;
        touchArea = rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a null rect nothing is drawn, even while touch is true.
        if (haveTouch && touchArea != null) {
            canvas.drawRect(touchArea, paint);
        }
    }
}
