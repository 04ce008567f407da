/*
 * Draws nearby points of interest as labelled markers over a camera view and lets the user pick
 * one. The constructor and updateItemRestrictions load points from the app database into arPoints.
 * updateCurrentLocation sorts them by distance, and init turns each into a local east-north-up
 * vector with title, distance and image views in arrays indexed like arPoints. Each onDraw
 * projects those vectors with the matrix from updateRotatedProjectionMatrix, and nothing is drawn
 * until a location is known. onTouchEvent tests taps against the screen positions drawPoint saved:
 * a first tap focuses a point and a second opens its details.
 */
package pt.aldalor.cascaiscidade._libraries.augmented_reality;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.cascaiscidade.App;
import pt.aldalor.cascaiscidade.MainActivity;
import pt.aldalor.cascaiscidade.R;
import pt.aldalor.cascaiscidade.Utils;
import pt.aldalor.cascaiscidade._libraries.augmented_reality.helper.LocationHelper;
import pt.aldalor.cascaiscidade._libraries.augmented_reality.model.ARPoint;

public class AROverlayView extends View {

    /**
     * A 4x4 matrix in the column-major layout android.opengl.Matrix uses, replaced whole by
     * updateRotatedProjectionMatrix.
     */
    private float[] rotatedProjectionMatrix = new float[16];

    /**
     * Equal to the -1 that List.indexOf returns for a missing element, which updateCurrentLocation
     * relies on.
     */
    private static final int NOT_ASSIGNED = -1;

    private Location currentLocation;
    /**
     * One local vector per entry of arPoints at the same index, rebuilt by init; drawPoint reads
     * both lists by one index, so they must stay in step.
     */
    private List<float[]> points;
    private final List<ARPoint> arPoints;

    /**
     * Set once onDraw has run init with a known location.
     */
    private boolean initiated;
    private final Context context;

    private Paint blackStroke, themeFill, whiteFill;
    private Rect rect;

    /**
     * Built by init and drawn straight onto the canvas, never added to a layout; each array is
     * indexed like arPoints.
     */
    private TextView[] title, distance;
    private ImageView[] imageView;

    /**
     * Index into arPoints of the tapped point, or NOT_ASSIGNED.
     */
    private int focused;

    public AROverlayView(Context context) {
        super(context);

        this.context = context;
        arPoints = new ArrayList<>();
        focused = NOT_ASSIGNED;

        // Same query updateItemRestrictions makes, here with a fixed distance of 5000 and a limit
        // of 15.
        List<InterestPoint> restrictedArPoints = App.Companion.getInstance().getDatabase().getNearestPOIs(5000, 15);
        if (restrictedArPoints.isEmpty()) {
            // Not cancelable, so the back key or an outside tap can't dismiss it; its one button
            // closes the AR screen.
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.no_nearby_pois))
                    .setNeutralButton(context.getString(R.string.sair), (dialogInterface, i) -> ARActivity.finishActivity())
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            for (InterestPoint point : restrictedArPoints) {
                Image mainImage = null;
                try {
                    // A failed lookup is only logged and leaves mainImage null, which init then
                    // shows as the not-found drawable.
                    mainImage = App.Companion.getInstance().getDatabase().lookupFirstImageFor(point);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Double.parseDouble throws on a coordinate string that isn't a number, which
                // aborts construction.
                arPoints.add(new ARPoint(point.getId(), point.getTitle(), mainImage, Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()), 0));
            }
        }
    }

    /**
     * Rebuilds the paints, the per-point views and the ENU vectors from arPoints and
     * currentLocation, so it must run after either changes and needs a location set first. The
     * user's position, converted once to ECEF, is the origin of every point's vector. Views are
     * sized by hand because they are never measured by a parent. Always returns true, which onDraw
     * stores in initiated.
     */
    private boolean init(){
        themeFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        themeFill.setStyle(Paint.Style.FILL);
        themeFill.setColor(getResources().getColor(R.color.colorPrimary));

        whiteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteFill.setStyle(Paint.Style.FILL);
        whiteFill.setColor(Color.WHITE);

        blackStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackStroke.setStyle(Paint.Style.STROKE);
        blackStroke.setColor(Color.BLACK);
        blackStroke.setStrokeWidth(1);

        Paint darkGreyFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkGreyFill.setStyle(Paint.Style.FILL);
        darkGreyFill.setColor(getResources().getColor(android.R.color.darker_gray));

        title = new TextView[arPoints.size()];
        distance = new TextView[arPoints.size()];
        imageView = new ImageView[arPoints.size()];
        points = new ArrayList<>(arPoints.size());

        float[] currentLocationInECEF = LocationHelper.WGS84toECEF(currentLocation);

        // 150 by 40 dp, enclosing the title (0 to 20 dp) and distance (20 to 40 dp) views stacked
        // inside it.
        rect = new Rect(0, 0, Utils.INSTANCE.dpToPx(150, context), Utils.INSTANCE.dpToPx(40, context));
        for (int i=0; i < arPoints.size(); i++){
            ARPoint point = arPoints.get(i);
            float[] pointInECEF = LocationHelper.WGS84toECEF(point.getLocation());
            float[] pointInENU = LocationHelper.ECEFtoENU(currentLocation, currentLocationInECEF, pointInECEF);
            points.add(pointInENU);

            String name = point.getName();

            title[i] = new TextView(context);
            title[i].setTextColor(Color.BLACK);
            title[i].layout(0, 0, Utils.INSTANCE.dpToPx(150, context), Utils.INSTANCE.dpToPx(20, context));
            title[i].setEllipsize(TextUtils.TruncateAt.END);
            title[i].setGravity(Gravity.CENTER);
            title[i].setTextSize(14);
            title[i].setText(name);

            // Fixed text; it only changes when init runs again.
            String dist = point.getDistance(currentLocation) + "m";

            distance[i] = new TextView(context);
            distance[i].layout(0, Utils.INSTANCE.dpToPx(20, context), Utils.INSTANCE.dpToPx(150, context), Utils.INSTANCE.dpToPx(40, context));
            distance[i].setTextColor(Color.DKGRAY);
            distance[i].setEllipsize(TextUtils.TruncateAt.END);
            distance[i].setGravity(Gravity.CENTER);
            distance[i].setTextSize(12);
            distance[i].setText(dist);

            imageView[i] = new ImageView(context);
            imageView[i].setLayoutParams(new ViewGroup.LayoutParams(Utils.INSTANCE.dpToPx(40, context), Utils.INSTANCE.dpToPx(40, context)));
            imageView[i].layout(0, 0, Utils.INSTANCE.dpToPx(40, context), Utils.INSTANCE.dpToPx(40, context));
            imageView[i].requestLayout();

            int wMax = Utils.INSTANCE.dpToPx(40, context);

            // Either branch loads into a 40 dp square with centre cropping, so the box layout
            // doesn't depend on the source size.
            if (point.getImage() != null) {
                Glide.with(context).load(point.getImage().getSourceLink())
                        .apply(new RequestOptions().override(wMax, wMax).centerCrop())
                        .into(imageView[i]);
            } else {
                Glide.with(context).load(R.drawable.image_not_found)
                        .apply(new RequestOptions().override(wMax, wMax).centerCrop())
                        .into(imageView[i]);
            }
        }
        return true;
    }

    /**
     * Keeps the caller's array itself, not a copy; invalidate queues a redraw that uses it.
     */
    public void updateRotatedProjectionMatrix(float[] rotatedProjectionMatrix) {
        this.rotatedProjectionMatrix = rotatedProjectionMatrix;
        this.invalidate();
    }

    public void updateCurrentLocation(Location currentLocation){
        this.currentLocation = currentLocation;
        // Sorts farthest first. Nearer points are drawn later and so end up on top, and touch
        // handling walks the list from the end so the topmost point is tested first. The focus
        // follows its point to the point's new index.
        ARPoint focusedPoint = (focused != NOT_ASSIGNED) ? arPoints.get(focused) : null;
        Collections.sort(arPoints, (p1, p2) -> Integer.compare(p2.getDistance(currentLocation), p1.getDistance(currentLocation)));
        // When indexOf finds nothing it returns -1, which is NOT_ASSIGNED, so the focus just
        // clears.
        focused = (focusedPoint != null) ? arPoints.indexOf(focusedPoint) : NOT_ASSIGNED;
        this.invalidate();
        // invalidate only queues onDraw, so init still runs before the next frame and rebuilds the
        // views and vectors in the new order.
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (currentLocation == null){
            return;
        }

        if (!initiated){
            initiated = init();
        }

        // The focused point is skipped here and painted last so its highlighted box covers any
        // overlap.
        for (int i = 0; i< arPoints.size(); i++){
            if (i == focused) continue;
            drawPoint(canvas, i, false);
        }
        if (focused != NOT_ASSIGNED) {
            drawPoint(canvas, focused, true);
        }
    }

    /**
     * Scratch output for Matrix.multiplyMV, overwritten by each drawPoint call.
     */
    private final float[] cameraCoordinateVector = new float[4];

    /**
     * Projects one point to the screen and paints its box, text, image and circle, in theme
     * colours when paintFocus is set. It also saves the screen position into the ARPoint for touch
     * tests.
     */
    private void drawPoint(Canvas canvas, int arPointIndex, boolean paintFocus) {
        Matrix.multiplyMV(cameraCoordinateVector, 0, rotatedProjectionMatrix, 0, points.get(arPointIndex), 0);
        // Only points whose projected z is negative are drawn; the rest are skipped and keep their
        // previous saved x and y.
        if (cameraCoordinateVector[2] < 0) {
            // Maps to pixels: with x/w = 0.25 on a 1080 px wide canvas, (0.5 + 0.25) * 1080 = 810.
            // The y line subtracts instead, so a positive y/w = 0.25 on 1920 px gives 480, above
            // centre.
            float x = (0.5f + cameraCoordinateVector[0] / cameraCoordinateVector[3]) * canvas.getWidth();
            float y = (0.5f - cameraCoordinateVector[1] / cameraCoordinateVector[3]) * canvas.getHeight();

            Paint fillToUse = whiteFill;
            Paint strokeToUse = blackStroke;

            int titleTextColor = Color.BLACK;
            int distanceTextColor = Color.DKGRAY;

            if (paintFocus) {
                fillToUse = themeFill;
                strokeToUse = themeFill;
                titleTextColor = Color.WHITE;
                distanceTextColor = Color.WHITE;
            }

            try {
                arPoints.get(arPointIndex).x = x;
                // Stored 15 dp above the circle centre; checkIfHitsPoint measures its box from
                // this shifted y.
                arPoints.get(arPointIndex).y = y - Utils.INSTANCE.dpToPx(15, context);

                canvas.save();
                // The box spans x - 55 dp to x + 95 dp and y - 65 dp to y - 25 dp. The distance
                // view below is shifted 20 dp further down because View.draw ignores its layout
                // top.
                canvas.translate(x - Utils.INSTANCE.dpToPx(55, context), y - Utils.INSTANCE.dpToPx(65, context));
                canvas.drawRect(rect, fillToUse);
                canvas.drawRect(rect, strokeToUse);
                title[arPointIndex].setTextColor(titleTextColor);
                title[arPointIndex].draw(canvas);

                canvas.restore();
                canvas.save();
                canvas.translate(x - Utils.INSTANCE.dpToPx(55, context), y - Utils.INSTANCE.dpToPx(45, context));
                distance[arPointIndex].setTextColor(distanceTextColor);
                distance[arPointIndex].draw(canvas);

                canvas.restore();
                canvas.save();
                // The image sits 40 dp left of the box, so the whole label runs from x - 95 dp to
                // x + 95 dp.
                canvas.translate(x - Utils.INSTANCE.dpToPx(55, context) - Utils.INSTANCE.dpToPx(40, context), y - Utils.INSTANCE.dpToPx(65, context));
                imageView[arPointIndex].draw(canvas);
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The radius is 30 raw pixels, not dp. The circle is still painted if the label
            // drawing threw.
            canvas.drawCircle(x, y, AROverlayView.radius, fillToUse);
            canvas.drawCircle(x, y, AROverlayView.radius, blackStroke);
        }
    }

    /**
     * Tests a touch against the label band and a 20 dp square around the saved point. Because the
     * saved y is 15 dp above the circle centre, the band is y - 80 dp to y - 40 dp and x ± 95 dp
     * relative to that centre. A point that was never drawn is tested at its default or last saved
     * position.
     */
    private boolean checkIfHitsPoint(ARPoint arPoint, float touchX, float touchY) {
        float left = arPoint.x - Utils.INSTANCE.dpToPx(95, context);
        float right = arPoint.x + Utils.INSTANCE.dpToPx(95, context);
        float top = arPoint.y - Utils.INSTANCE.dpToPx(65, context);
        float bottom = arPoint.y - Utils.INSTANCE.dpToPx(25, context);

        // Verifica clique na caixa retangular
        if (touchX >= left && touchX <= right) {
            if (touchY >= top && touchY <= bottom) {
                return true;
            }
        }

        // Verifica clique no centro do ponto circular
        return ((Math.abs(touchX - arPoint.x)) < Utils.INSTANCE.dpToPx(20, context)) && ((Math.abs(touchY - arPoint.y)) < Utils.INSTANCE.dpToPx(20, context));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Walks from the end, where the nearest and topmost points sit after sorting.
            int i = arPoints.size() - 1;
            while (i >= 0) {
                ARPoint arPoint = arPoints.get(i);
                ARPoint currentFocus = (focused != NOT_ASSIGNED) ? arPoints.get(focused) : null;
                // A hit that also overlaps the focused point's box is passed over. With focus at 2
                // and a tap hitting points 4 and 2, index 4 is skipped and index 2 opens details.
                if (checkIfHitsPoint(arPoint, event.getX(), event.getY())) {
                    if (focused == i) {
                        // Open details for the current focus.
                        Intent intent = new Intent(context, MainActivity.class);
                        // MainActivity reads this extra to show the point.
                        intent.putExtra("AR_InfoId", arPoint.getId());
                        context.startActivity(intent);
                        break;
                    } else if (focused == NOT_ASSIGNED || !checkIfHitsPoint(currentFocus, event.getX(), event.getY())) {
                        // Set as new focus.
                        focused = i;
                        Toast.makeText(context, context.getString(R.string.tap_two_times), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                i -= 1;
            }
        }
        // Only ACTION_DOWN is handled; every event still goes on to the default handling.
        return super.onTouchEvent(event);
    }

    private static final int radius = 30;

    /**
     * Replaces the points with a new query, clears the focus because old indices no longer match,
     * and rebuilds the views. The list stays in query order until the next updateCurrentLocation
     * sorts it, which the touch walk's topmost-first order depends on. An empty result shows a
     * toast instead of the constructor's dialog.
     */
    public void updateItemRestrictions(int distanceRestriction, int limitResults) {
        List<InterestPoint> restrictedArPoints = App.Companion.getInstance().getDatabase().getNearestPOIs(distanceRestriction, limitResults);
        // Clear the current arPoints
        arPoints.clear();
        // The old focus index may not exist in the new list
        focused = NOT_ASSIGNED;

        for (InterestPoint point : restrictedArPoints) {
            Image mainImage = null;
            try {
                mainImage = App.Companion.getInstance().getDatabase().lookupFirstImageFor(point);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            arPoints.add(new ARPoint(point.getId(), point.getTitle(), mainImage, Double.parseDouble(point.getLatitude()), Double.parseDouble(point.getLongitude()), 0));
        }

        if (restrictedArPoints.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.no_nearby_pois_filter), Toast.LENGTH_SHORT).show();
        }
        init();
    }
}
