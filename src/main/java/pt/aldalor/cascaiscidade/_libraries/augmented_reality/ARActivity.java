package pt.aldalor.cascaiscidade._libraries.augmented_reality;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Locale;

import pt.aldalor.cascaiscidade.App;
import pt.aldalor.cascaiscidade.Utils;
import pt.aldalor.cascaiscidade._libraries.ContextWrapper;

/**
 * Augmented reality screen: the back camera preview with an AROverlayView on top. The rotation
 * vector sensor gives the orientation and LocationManager the position; both are handed to the
 * overlay, which places the nearby points of interest.
 */
public class ARActivity extends Activity implements SensorEventListener, LocationListener, SurfaceHolder.Callback {

    /**
     * The AR screen while it exists, so MainActivity can bring it back to the front on back.
     */
    private static ARActivity instance;

    /**
     * Clip planes are in the metres of the east-north-up vectors. Points nearer than 0.5 m or
     * beyond 10 km are clipped.
     */
    private static final float Z_NEAR = 0.5f;
    private static final float Z_FAR = 10000f;
    /**
     * Location updates come at most every 1000 ms and after at least 2 m of movement.
     */
    private static final long LOCATION_MIN_TIME = 1000;
    private static final float LOCATION_MIN_DISTANCE = 2;

    private AROverlayView arOverlayView;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private int cameraOrientation;

    private SensorManager sensorManager;
    private LocationManager locationManager;

    /**
     * All zeros until surfaceChanged first fills it in.
     */
    private final float[] projectionMatrix = new float[16];

    public static ARActivity getInstance() {
        return instance;
    }

    public static void finishActivity() {
        // Does nothing when no AR screen exists.
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(App.Companion.getInstance().getPreferences().getString("Language", "pt"))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The projection below assumes the device axes of a portrait screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FrameLayout root = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        // surfaceCreated opens the camera and starts the preview once the surface exists.
        surfaceView.getHolder().addCallback(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay picks the nearest points by their stored distance, brought up to date here.
        Utils.INSTANCE.calculateDistances();
        arOverlayView = new AROverlayView(this);
        root.addView(arOverlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a device without a rotation vector sensor, the overlay gets no orientation updates.
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
        }
        // Location updates and the camera are taken again on every resume, since onPause gives
        // them up.
        requestLocationUpdates();
        openCamera();
        // After a pause the surface may still exist, and then surfaceCreated does not come again,
        // so the preview restarts here. On first start surfaceHolder is null and surfaceCreated
        // starts the preview.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The sensor, location updates and camera are released on every pause, so the camera is
        // free for other apps while this screen is hidden.
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer AR screen may already have replaced this one, so the field is cleared only while
        // it still points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The camera, sensor and location permissions are checked by the caller before this screen
     * is started (Utils.checkCameraAndLocationPermissions).
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        Location last = null;
        // GPS is tried first, then network. Each enabled provider is subscribed, and the newer of
        // their last fixes seeds the overlay.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, this);
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
        }
        // With no last fix, the overlay waits for onLocationChanged.
        if (last != null) {
            arOverlayView.updateCurrentLocation(last);
        }
    }

    private void openCamera() {
        // Both onResume and surfaceCreated call this, so an open camera is kept.
        if (camera != null) {
            return;
        }
        try {
            // The first back-facing camera, as Camera.open() picks it.
            Camera.CameraInfo info = new Camera.CameraInfo();
            // With no back camera, camera stays null and only the overlay is shown.
            for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(id);
                    cameraOrientation = info.orientation;
                    break;
                }
            }
        } catch (RuntimeException e) {
            // The camera is missing or in use: the overlay still shows the points.
            Log.e("ARActivity", "camera not available", e);
        }
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            // Portrait display of the back camera.
            camera.setDisplayOrientation(cameraOrientation % 360);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("ARActivity", "preview not started", e);
        }
    }

    private void releaseCamera() {
        // The preview stops before release. Setting camera to null lets openCamera open it again
        // on resume.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Perspective for a screen of the given size. The overlay maps x/w to (0.5 + x/w) * width,
     * that is one unit of x/w per screen width, so the frustum half-height at the near plane is
     * 2 * near * tan(fov / 2) for the points to line up with the preview. In portrait the screen
     * height follows the camera's horizontal view angle.
     */
    private void updateProjection(int width, int height) {
        // Falls back to 60 degrees when there is no camera or its parameters cannot be read.
        float fovY = 60f;
        if (camera != null) {
            try {
                fovY = camera.getParameters().getHorizontalViewAngle();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // For example, at 60 degrees tan 30° ≈ 0.577, so top ≈ 2 * 0.5 * 0.577 ≈ 0.577. On a
        // 1080x1920 screen, right ≈ 0.577 * 0.5625 ≈ 0.325.
        float top = (float) (2 * Z_NEAR * Math.tan(Math.toRadians(fovY) / 2));
        float right = top * width / height;
        Matrix.frustumM(projectionMatrix, 0, -right, right, -top, top, Z_NEAR, Z_FAR);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // New arrays are made for each event, so the next event does not change the matrix
            // already handed to the overlay.
            float[] rotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            // The row-major sensor matrix read as column-major by android.opengl.Matrix is its
            // transpose, which turns east-north-up vectors into device coordinates.
            float[] rotatedProjectionMatrix = new float[16];
            // The rotation applies first, turning east-north-up vectors into device axes, and the
            // projection follows.
            Matrix.multiplyMM(rotatedProjectionMatrix, 0, projectionMatrix, 0, rotationMatrix, 0);
            arOverlayView.updateRotatedProjectionMatrix(rotatedProjectionMatrix);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        arOverlayView.updateCurrentLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so onResume can restart the preview on the same surface.
        surfaceHolder = holder;
        openCamera();
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skipping a zero height avoids dividing by it in updateProjection.
        if (height > 0) {
            updateProjection(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so onResume does not start a preview on a destroyed surface.
        surfaceHolder = null;
        if (camera != null) {
            // Only the preview stops here. releaseCamera in onPause frees the camera.
            camera.stopPreview();
        }
    }
}
