/*
 * Runs a selfie camera screen on the legacy android.hardware.Camera API: it opens the camera saved
 * in shared preferences, shows its preview on a surface, focuses where the user touches and
 * captures a JPEG. The surface callbacks and onResume drive startCameraPreview, which sets the
 * orientation, opens the camera if needed, picks 4:3 sizes and starts the preview; onStop and the
 * switch button stop and release the camera. A capture is decoded, mirrored for the front camera,
 * rotated from the last sensed device pose and written to a file by an AsyncTask. The file then
 * goes either to a sticker screen or gets a watermark and a mark on the gallery badge. If the
 * camera cannot be opened, the capture button launches the system camera app instead, and its
 * result takes the same path.
 */
package pt.aldalor.cascaiscidade.photos.selfie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.microsoft.appcenter.analytics.Analytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.cascaiscidade.MainActivity;
import pt.aldalor.cascaiscidade.R;
import pt.aldalor.cascaiscidade.Utils;
import pt.aldalor.cascaiscidade.photos.selfie.utils.DrawingView;
import pt.aldalor.cascaiscidade.photos.selfie.utils.ImageParameters;
import pt.aldalor.cascaiscidade.photos.selfie.utils.SquareCameraPreview;

import static android.content.Context.MODE_PRIVATE;

/**
 * Implements SurfaceHolder.Callback so the preview surface's lifecycle, and not only the
 * fragment's, decides when the camera preview starts.
 */
public class TakeAPhoto extends Fragment implements SurfaceHolder.Callback {

    /**
     * Read by choosePhotoMode at each capture: true sends the photo to the sticker editor, false
     * watermarks it and saves it on this screen.
     */
    private static boolean APPLY_STICKERS = true;

    /**
     * Request code for the system camera intent; onActivityResult handles only results that carry
     * this code.
     */
    private static final int CAMERA_REQUEST = 1888;

    private Button captureButton;
    private Button switchCamera;
    private ImageView gallery;
    private DrawingView drawingView;
    private int currentPhotosNum;
    private TextView newPhotosNumLabel;
    /**
     * Last sensed device pose from the orientation listener: 1, 2 or 3, or 0 before any reading.
     * rotateBitmap turns it into an angle.
     */
    private int chooseOrientation = 0;

    /**
     * Null while released. onStop and the switch button release it, and surfaceCreated or
     * startCameraPreview reopen it.
     */
    Camera mCamera;
    /**
     * Set true only after startPreview succeeds and false in stopCameraPreview, so the capture
     * button ignores taps while no preview runs.
     */
    private boolean mIsSafeToTakePhoto = false;

    private ImageParameters mImageParameters;

    private SquareCameraPreview mPreviewView;
    private SurfaceHolder mSurfaceHolder;
    private int currentCameraId;
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final String IMAGE_INFO = "image_info";
    /**
     * Static, so every instance shares it; getCamera sets it from the opened camera's facing, and
     * the save tasks read it to decide whether to mirror.
     */
    private static boolean backCamera;

    private OrientationEventListener myOrientationEventListener;

    private static final int PICTURE_SIZE_MAX_WIDTH = 1200;
    private static final int PREVIEW_SIZE_MAX_WIDTH = 1200;

    private SharedPreferences preferences;
    float MAX_VISIBILITY_TOP_BAR = 1f;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.take_a_photo, container, false);
        Utils.INSTANCE.navigationBar(view, getString(R.string.selfies_label), getActivity());
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Selfies.name(), Utils.INSTANCE.getAnalyticsMap("Enter"));
        // Creates new ImageParameters on first creation; after recreation it reuses the ones saved
        // by onSaveInstanceState, keeping the preview size.
        if (savedInstanceState == null) {
            mImageParameters = new ImageParameters();
        } else {
            mImageParameters = savedInstanceState.getParcelable(IMAGE_INFO);
        }

        preferences = getActivity().getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        // Defaults to the front camera. The switch button writes this key, so the last chosen
        // camera opens again next time.
        currentCameraId = preferences.getInt("CAMERA", Camera.CameraInfo.CAMERA_FACING_FRONT);
        drawingView = view.findViewById(R.id.drawing_view);
        mPreviewView = view.findViewById(R.id.camera_preview_view);

        // Registering the callback is what later triggers surfaceCreated, which opens the camera
        // and starts the preview.
        mPreviewView.getHolder().addCallback(this);
        mPreviewView.setListener(this);
        mPreviewView.setDrawingView(drawingView);

        mImageParameters.mIsPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
        currentPhotosNum = 0;
        newPhotosNumLabel = view.findViewById(R.id.new_photos_num);
        newPhotosNumLabel.setVisibility(View.GONE);

        if (savedInstanceState == null) {
            // Only on first creation: the listener reads the preview's laid-out size once and then
            // removes itself, so later layouts don't overwrite it. On recreation the size comes
            // from the restored parameters.
            mPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mImageParameters.mPreviewWidth = mPreviewView.getWidth();
                            mImageParameters.mPreviewHeight = mPreviewView.getHeight();

                            // No cover around the preview
                            mImageParameters.mCoverWidth = mImageParameters.mCoverHeight = 0;

                            mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
        bottomBar(view);
        // Starts the sensor listener that keeps chooseOrientation current for rotating saved
        // photos.
        setOrientation();
        return view;
    }

    @Override
    public void onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Selfies.name(), Utils.INSTANCE.getAnalyticsMap("Exit"));
        super.onDestroyView();
    }

    /**
     * Takes a rect in drawing-view pixels, maps it into the camera's -1000..1000 area space,
     * points auto focus and metering there, and draws the touch marker.
     */
    public void touchFocus(final Rect touchRect) {
        // Cameras without auto focus ignore touches entirely: no area is set and no marker is
        // drawn.
        if (!mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            return;

        captureButton.setEnabled(false);

        // Scales each coordinate by 2000 over the view size, then shifts it by 1000. Example: on a
        // 1000-px-wide view, left 250 gives 250*2000/1000-1000 = -500, and right 750 gives 500.
        // Multiplying before dividing keeps integer precision.
        Rect focusRect = new Rect(
                touchRect.left * 2000 / drawingView.getWidth() - 1000,
                touchRect.top * 2000 / drawingView.getHeight() - 1000,
                touchRect.right * 2000 / drawingView.getWidth() - 1000,
                touchRect.bottom * 2000 / drawingView.getHeight() - 1000);

        List<Camera.Area> focusList = new ArrayList<>();
        // Area weights run from 1 to 1000; a single area takes the highest.
        Camera.Area focusArea = new Camera.Area(focusRect, 1000);
        focusList.add(focusArea);

        Camera.Parameters p = mCamera.getParameters();
        p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Sets the areas only when the camera reports room for at least one; otherwise only the
        // focus mode is applied.
        if (p.getMaxNumFocusAreas() > 0) {
            p.setFocusAreas(focusList);
        }

        if (p.getMaxNumMeteringAreas() > 0)
            p.setMeteringAreas(focusList);

        // If the camera rejects the parameters, the exception is logged and the autofocus below
        // still runs with the camera's current settings.
        try {
            mCamera.setParameters(p);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The capture button stays disabled until the focus attempt ends, whether it succeeds or
        // not.
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                captureButton.setEnabled(true);
                if (success) {
                    mCamera.cancelAutoFocus();
                }
            }
        });
        // Draws the marker at once, before the focus result arrives.
        drawingView.setHaveTouch(true, touchRect);
        drawingView.invalidate();
    }

    /**
     * Maps sensor angles to chooseOrientation: 0–45 or 316–360 give 1, 46–135 give 3, and 225–314
     * give 2. Other values, such as 136–224, exactly 315 or the -1 reported when the device lies
     * flat, keep the previous value. The listener is enabled only if the device can sense
     * orientation, and onDestroy disables it.
     */
    private void setOrientation() {
        myOrientationEventListener =
                new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if ((orientation >= 0 && orientation <= 45) ||
                                (orientation > 315 && orientation <= 360)) {
                            chooseOrientation = 1;
                        }

                        if (orientation > 45 && orientation <= 135) {
                            chooseOrientation = 3;
                        } else if (orientation < 315 && orientation >= 225) {
                            chooseOrientation = 2;
                        }
                    }
                };
        if (myOrientationEventListener.canDetectOrientation())
            myOrientationEventListener.enable();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the preview size and orientation data so onCreateView can restore them without
        // measuring again.
        outState.putParcelable(IMAGE_INFO, mImageParameters);
        super.onSaveInstanceState(outState);
    }

    private void bottomBar(View view) {
        captureButton = view.findViewById(R.id.button_capture);
        captureButton.setEnabled(true);
        // Capture handler. callNativeCamera may later replace it with one that launches the system
        // camera.
        captureButton.setOnClickListener(view1 -> {
            Analytics.trackEvent(Utils.AnalyticsAppCenter.Selfies.name(), Utils.INSTANCE.getAnalyticsMap("TakePhoto"));
            try {
                // Restarts the preview first, since takePicture needs a running preview; failures
                // here are only logged.
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Ignores taps until startCameraPreview has marked the camera ready.
            if (mIsSafeToTakePhoto) {
                Camera.ShutterCallback shutterListener = new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        Log.d("FotoActivity", "onShutter'd");
                    }
                };

                Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        Log.d("FotoActivity", "onPictureTaken - raw ");
                    }
                };

                // Only the JPEG callback does work: it locks the buttons, freezes the preview,
                // decodes the bytes and passes the bitmap on. If decoding runs out of memory, it
                // restores the buttons and the preview so the user can try again.
                Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        try {
                            Log.d("Time", "postView" + System.currentTimeMillis());
                            setButtonsState(false);
                            mCamera.stopPreview();
                            Log.d("FotoActivity", "memory bitmap size " + data.length);
                            Bitmap bitmap = Utils.INSTANCE.convertToBitmap(data);
                            choosePhotoMode(bitmap);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            setButtonsState(true);
                            restartPreview();
                        }
                    }
                };
                try {
                    // If takePicture throws, the exception is logged, the buttons stay enabled and
                    // nothing is saved.
                    mCamera.takePicture(null, rawCallback, jpegCallback);
                    Log.d("Time", "take picture " + System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        gallery = view.findViewById(R.id.button_gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the gallery resets the new-photo badge counter.
                currentPhotosNum = 0;
                newPhotosNumLabel.setVisibility(View.GONE);
                ((MainActivity) getActivity()).performTransaction(new PhotoGallery());
            }
        });
        switchCamera = view.findViewById(R.id.button_switch_camera);

        // With a single camera the switch button is hidden and gets no listener.
        if (Camera.getNumberOfCameras() == 1) {
            switchCamera.setVisibility(View.GONE);
        } else {
            switchCamera.setVisibility(View.VISIBLE);
            switchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops and releases the current camera before opening another one.
                    if (mCamera != null) {
                        stopCameraPreview();
                        mCamera.release();
                        mCamera = null;
                    }

                    // The facing constants double as the camera IDs passed to Camera.open, so this
                    // toggles between IDs 0 and 1.
                    if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }
                    // Saved so onCreateView reopens this camera next time.
                    preferences.edit().putInt("CAMERA", currentCameraId).apply();
                    getCamera(currentCameraId);
                    startCameraPreview();
                }
            });
        }
    }


    /**
     * In sticker mode the task shows a blocking progress dialog and moves to the sticker screen
     * itself. Watermark mode saves in the background and re-enables the buttons and the preview
     * after a fixed 1000 ms, and its onPostExecute does the same again when the save ends.
     */
    final void choosePhotoMode(Bitmap bitmap) {
        if (APPLY_STICKERS) {
            ApplySticker applySticker = new ApplySticker();
            applySticker.execute(bitmap);
        } else {
            ApplyWatermark applyWatermark = new ApplyWatermark();
            applyWatermark.execute(bitmap);
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                setButtonsState(true);
                restartPreview();
            }, 1000);
        }
    }


    /**
     * While disabled it also detaches the preview's listener, so the preview stops reporting to
     * this fragment during processing.
     */
    final void setButtonsState(boolean enabled) {
        if (enabled) {
            mPreviewView.setListener(this);
        } else {
            mPreviewView.setListener(null);
        }
        captureButton.setEnabled(enabled);
        switchCamera.setEnabled(enabled);
        gallery.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("photo", "onresume");
        try {
            // restartPreview does nothing until surfaceCreated has stored a holder, so on the
            // first resume the surface callback starts the preview instead. An exception here
            // switches capture to the system camera.
            restartPreview();
            setButtonsState(true);
        } catch (Exception e) {
            callNativeCamera();
        }
    }

    @Override
    public void onStop() {
        Log.d("photo", "onstop");
        // Re-enables the buttons so the screen works when it returns, and releases the camera so
        // other apps can open it. Setting the field to null makes the next start open the camera
        // again.
        setButtonsState(true);
        // stop the preview
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (myOrientationEventListener != null)
            myOrientationEventListener.disable();
        super.onDestroy();
    }

    /**
     * Needs a surface holder; before surfaceCreated there is nothing to show the preview on.
     */
    final void restartPreview() {
        if (mSurfaceHolder != null) {
            startCameraPreview();
        }
    }

    /**
     * Opens the camera and records whether it faces back. The drawing overlay gets the preview's
     * current pixel size and is centred. Any failure, such as the camera being held by another
     * app, falls back to the system camera intent.
     */
    private void getCamera(int cameraId) {
        try {
            mCamera = Camera.open(cameraId);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            backCamera = !(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            mPreviewView.setCamera(mCamera);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mPreviewView.getWidth(),
                    mPreviewView.getHeight());
            Log.d("CAMERA", "SIZE " + mPreviewView.getWidth() + "x" + mPreviewView.getHeight());
            layoutParams.gravity = Gravity.CENTER;
            drawingView.setLayoutParams(layoutParams);

        } catch (Exception e) {
            e.printStackTrace();
            callNativeCamera();
        }
    }

    /**
     * Computes the display orientation, opens the camera if needed, applies the sizes, attaches
     * the surface and starts the preview. Only after all of that is capture marked safe. Any
     * exception is logged and leaves mIsSafeToTakePhoto unchanged.
     */
    private void startCameraPreview() {
        try {
            determineDisplayOrientation();
            if (mCamera == null) {
                getCamera(currentCameraId);
            }
            setupCamera();
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            setSafeToTakePhoto(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the preview and picture sizes separately, with the same 4:3 preference.
     */
    private void setupCamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size bestPreviewSize = determineBestPreviewSize(parameters);
        Camera.Size bestPictureSize = determineBestPictureSize(parameters);
        parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
        mCamera.setParameters(parameters);
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        return determineBestSize(parameters.getSupportedPreviewSizes(), PREVIEW_SIZE_MAX_WIDTH);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        return determineBestSize(parameters.getSupportedPictureSizes(), PICTURE_SIZE_MAX_WIDTH);
    }

    /**
     * Keeps the widest size whose width/4 equals height/3 in integer division. Example: 1280x960
     * gives 320 and 320 and qualifies; 1920x1080 gives 480 and 360 and does not. Integer division
     * also admits near-4:3 sizes such as 1283x960. With no match it returns the last listed size;
     * an empty list makes get(-1) throw, and startCameraPreview's catch absorbs that.
     */
    private Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;
        for (Camera.Size currentSize : sizes) {
            boolean isDesiredRatio = (currentSize.width / 4) == (currentSize.height / 3);
            boolean isBetterSize = (bestSize == null) || currentSize.width > bestSize.width;
            if (isDesiredRatio && isBetterSize) {
                bestSize = currentSize;
            }
        }
        if (bestSize == null) {
            return sizes.get(sizes.size() - 1);
        }
        return bestSize;
    }

    /**
     * Combines the camera's mounting angle with the screen rotation into the angle the preview
     * must be turned. It stores both values in mImageParameters and applies the angle only if a
     * camera is already open. Back camera example: sensor 90 at rotation 90 gives (90-90+360)%360
     * = 0; the +360 keeps the value non-negative before the modulo.
     */
    private void determineDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int displayOrientation;

        // Camera direction
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Compensate for the mirror of the front camera
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            // Front camera example: sensor orientation 270 at rotation 0 gives 270, then
            // (360-270)%360 = 90.
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            // Back-facing
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        mImageParameters.mDisplayOrientation = displayOrientation;
        mImageParameters.mLayoutOrientation = degrees;

        if (mCamera != null) {
            mCamera.setDisplayOrientation(mImageParameters.mDisplayOrientation);
        }
    }

    /**
     * Blocks capture before the preview stops; callers release the camera afterwards.
     */
    private void stopCameraPreview() {
        setSafeToTakePhoto(false);
        mCamera.stopPreview();
        mPreviewView.setCamera(null);
    }

    private void setSafeToTakePhoto(final boolean isSafeToTakePhoto) {
        this.mIsSafeToTakePhoto = isSafeToTakePhoto;
    }

    /**
     * Gets the angle from chooseOrientation: 1 gives 90, 2 gives 0, and 3 or the initial 0 give
     * 180. A non-zero angle rotates the image through a filtered matrix; zero still passes through
     * createScaledBitmap at the same size.
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        Log.d("Time", "Rotate init" + System.currentTimeMillis());
        int angle = 0;
        if (chooseOrientation == 1) {
            angle = 90;
        } else if (chooseOrientation == 2) {
            angle = 0;
        } else {
            angle = 180;
        }

        Bitmap adjustedBitmap = null;
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            adjustedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        }

        return adjustedBitmap;
    }

    private Bitmap flipHorizontal(Bitmap bitmap) {
        Log.d("Time", "Flip init" + System.currentTimeMillis());
        // Mirrors into a new ARGB_8888 bitmap. Scaling x by -1 flips the image about the left
        // edge, and translating by the width moves it back onto the canvas. Example: at width 100,
        // source x 10 lands at -10+100 = 90.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Matrix flip = new Matrix();
        flip.setScale(-1f, 1f);
        flip.postTranslate(bitmap.getWidth(), 0f);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, flip, null);
        return resultBitmap;
    }

    /**
     * Replaces the capture listener so taps open the system camera app instead; the result comes
     * back through onActivityResult.
     */
    private void callNativeCamera() {
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes cancelled results, or a result with no intent, to the superclass untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == CAMERA_REQUEST) {
            // The system camera returns a small bitmap in the data extra, which then goes through
            // the same mirror, rotate and save path.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            choosePhotoMode(bitmap);
            return;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the holder so restartPreview can attach it again later.
        mSurfaceHolder = holder;
        Log.d("photo", "surfaceCreated");
        if (mCamera == null) {
            getCamera(currentCameraId);
        }
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    /**
     * Counts photos saved since the gallery was last opened, and above 10 the badge shows "10+".
     * Example: the 11th save sets currentPhotosNum to 11 and the label to 10+.
     */
    private void increasePhotosNumber() {
        ++currentPhotosNum;
        String photosNum = currentPhotosNum + "";
        if (currentPhotosNum > 10) {
            photosNum = "10+";
        }
        newPhotosNumLabel.setText(photosNum);
        newPhotosNumLabel.setVisibility(View.VISIBLE);
    }
    
    /**
     * Saves the mirrored and rotated capture as a JPEG off the main thread, then opens the sticker
     * screen with the file path.
     */
    private class ApplySticker extends AsyncTask<Bitmap, Void, String> {

        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled, so the user waits for the save. It is dismissed after
            // the screen change on success, or in gotError.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.show();
            progress.setContentView(R.layout.wait);
        }

        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            Log.d("Time", "Apply Sticker " + System.currentTimeMillis());
            try {
                File pictureFile = Utils.INSTANCE.getOutputMediaFile(MEDIA_TYPE_IMAGE, getActivity());
                // A null output file means nothing can be saved; onPostExecute treats the null
                // result as an error.
                if (pictureFile == null) {
                    return null;
                }
                Bitmap flippedImage = bitmap;
                // SE ESTIVER A USAR CAMERA FRONTAL ENTÃO FAZER FLIP
                if (!backCamera) {
                    flippedImage = flipHorizontal(bitmap);
                }
                Log.d("Time", "Flip end " + System.currentTimeMillis());
                Bitmap resultBitmap = rotateBitmap(flippedImage);


                FileOutputStream fos = new FileOutputStream(pictureFile);
                // Compresses at quality 100. If compress returns false, the method falls through
                // and returns null.
                if (resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    Log.d("FotoActivity", "onPictureTaken - wrote bytes: " + pictureFile.getAbsolutePath());
                    return pictureFile.getPath();
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String photoPath) {
            super.onPostExecute(photoPath);
            // Skips all UI work once the fragment is detached, since getActivity and getString
            // need a host.
            if (isAdded()) {
                if (photoPath == null) {
                    gotError();
                } else {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("PHOTO_PATH", photoPath);
                        Fragment frag = new PhotoAddSticker();
                        frag.setArguments(bundle);
                        ((MainActivity) getActivity()).performTransaction(frag);
                        progress.dismiss();
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        gotError();
                    }
                }
            }
        }

        /**
         * Brings the camera screen back after a failed save so the user can try again.
         */
        private void gotError() {
            progress.dismiss();
            Toast.makeText(getActivity(), getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show();
            setButtonsState(true);
            restartPreview();
        }
    }



    /**
     * Mirrors, rotates, stamps and saves the photo in the background; a successful result only
     * raises the badge count.
     */
    private class ApplyWatermark extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmaps) {

            Bitmap bitmap = bitmaps[0];
            Bitmap resultBitmap = null;
            Bitmap rotatedImage = null;
            try {
                File pictureFile = Utils.INSTANCE.getOutputMediaFile(MEDIA_TYPE_IMAGE, getActivity());
                if (pictureFile == null) {
                    return null;
                }

                // SE ESTIVER A USAR CAMERA FRONTAL ENTÃO FAZER FLIP
                if (!backCamera) {
                    bitmap = flipHorizontal(bitmap);
                }

                // ROTATE PHOTO
                rotatedImage = rotateBitmap(bitmap);

                // PUT WATERMARK
                resultBitmap = Bitmap.createBitmap(rotatedImage.getWidth(),
                        rotatedImage.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(rotatedImage, 0f, 0f, null);
                // Glide loads the drawable scaled to fit inside the photo's size. get() blocks,
                // which works here because this code runs in doInBackground.
                Bitmap watermark = Glide.with(TakeAPhoto.this).asBitmap().load(R.drawable.watermark).apply(new RequestOptions().centerInside()).submit(rotatedImage.getWidth(), rotatedImage.getHeight()).get();
                // Drawn at the left edge, with its bottom aligned to the photo's bottom.
                canvas.drawBitmap(watermark, 0f, rotatedImage.getHeight() - watermark.getHeight(), null);


                FileOutputStream fos = new FileOutputStream(pictureFile);
                if (resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    Log.d("FotoActivity", "onPictureTaken - wrote bytes: " + pictureFile.getAbsolutePath());
                    return pictureFile.getPath();
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }finally {
                // This finally block runs after compress has written the file, so recycling both
                // bitmaps here frees memory without affecting the saved JPEG.
                if(rotatedImage != null){
                    rotatedImage.recycle();
                }
                if(resultBitmap != null){
                    resultBitmap.recycle();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String pathPhoto) {
            super.onPostExecute(pathPhoto);

            if (isAdded()) {
                if(pathPhoto == null){
                    Toast.makeText(getActivity(), getString(R.string.error_taking_photo), Toast.LENGTH_LONG).show();
                }else{
                    // Only a successful save raises the badge count.
                    increasePhotosNumber();
                }
                // Restores the buttons and the preview whether or not the save worked.
                setButtonsState(true);
                restartPreview();
            }
        }


    }
}
