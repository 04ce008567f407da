package pt.aldalor.cascaiscidade.photos.selfie.utils;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import pt.aldalor.cascaiscidade.photos.selfie.TakeAPhoto;

/**
 * Camera preview surface. A tap, while a camera and a listener are set, asks the listener to
 * focus on a square around the touched point, in view pixels.
 */
public class SquareCameraPreview extends SurfaceView {

    // Side of the focus square in dp.
    private static final int FOCUS_AREA_SIZE = 80;

    private TakeAPhoto listener;
    private DrawingView drawingView;
    private Camera camera;

    public SquareCameraPreview(Context context) {
        super(context);
    }

    public SquareCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null stops touch focus, as TakeAPhoto does while a photo is processed.
     */
    public void setListener(TakeAPhoto listener) {
        this.listener = listener;
    }

    public void setDrawingView(DrawingView drawingView) {
        this.drawingView = drawingView;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null && camera != null && drawingView != null) {
                // For example, 80 dp at density 2.0 gives a 160 px square, so half is 80 px.
                int half = (int) (FOCUS_AREA_SIZE * getResources().getDisplayMetrics().density / 2);
                // The square is kept inside the view, so it maps into the camera's -1000..1000
                // area space.
                int x = Math.max(half, Math.min((int) event.getX(), getWidth() - half));
                int y = Math.max(half, Math.min((int) event.getY(), getHeight() - half));
                listener.touchFocus(new Rect(x - half, y - half, x + half, y + half));
            }
            // A tap is reported as a click so that accessibility services see it; performClick is
            // overridden below for that reason.
            performClick();
        }
        // Returning true consumes ACTION_DOWN, which is needed for ACTION_UP to be delivered.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
