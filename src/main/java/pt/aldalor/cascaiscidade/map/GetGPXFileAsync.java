/*
 * Parses GPX track points, taken from the lat and lon attributes of each trkpt element, into
 * LatLng lists plus a bounding box from their minimum and maximum coordinates, and passes them to
 * an IMap listener. As an AsyncTask, doInBackground reads one named file from the app's external
 * files directory into points and bounds, and onPostExecute then hands both to the listener on the
 * main thread. printAllGPX works apart from the task, synchronously on the caller's thread: it
 * reads the bundled stage assets one by one and chooses each reported box by the current date.
 * Results live in instance fields, so an instance holds only its latest parse.
 */
package pt.aldalor.cascaiscidade.map;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Async task that reads the track points of the GPX file passed as parameter,
 * computes their bounds and hands them to the IMap listener.
 */
public class GetGPXFileAsync extends AsyncTask<Void, Void, Void> {

    /**
     * Points of every stage read so far by printAllGPX. It is reset only at the start of that
     * method, so it keeps growing from one stage to the next.
     */
    private List<LatLng> totalpointsInGPX;
    /**
     * Points of the stage printAllGPX is reading now. A new list is made for each stage, and that
     * list is the one passed to the listener.
     */
    private List<LatLng> pointsInGPX;
    /**
     * Track read for the task. It is null when no read was attempted, and onPostExecute then skips
     * the callback.
     */
    private List<LatLng> points;
    /**
     * Box around points. It keeps its earlier value, which is null on a new instance, when a read
     * fails before the box is computed.
     */
    private LatLngBounds bounds;
    /**
     * Box that printAllGPX reports. It is overwritten only when a date branch computes one, is not
     * reset between calls, and so can carry over from an earlier stage or call.
     */
    private LatLngBounds gpxBounds;
    /**
     * First track point of the asset loaded by getCoordinatesGPXbyDay.
     */
    private LatLng inicialFocus;

    /**
     * Needed both for the asset manager and for the external files directory, and held for the
     * life of the task.
     */
    private Activity context;
    private IMap listener = null;
    /**
     * Resolved against the external files directory. If the name is blank or only whitespace,
     * nothing is read and no callback is made.
     */
    private String fileName;


    /**
     * @param listener callback listener to receive the GPX points
     * @param c        activity instance, used to access the files and assets
     * @param fileName name of the GPX file in the app's external files directory
     */
    public GetGPXFileAsync(IMap listener, Activity c, String fileName) {
        // Only stores the arguments; no file is touched until the task is executed or printAllGPX
        // is called.
        this.listener = listener;
        this.context = c;
        this.fileName = fileName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs on a worker thread. The results go into fields instead of the return value, and
        // onPostExecute reads them after this method returns.
        getAllCoordinatesGPX(fileName);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // points is null only when the name was blank. A missing or malformed file still reaches
        // the listener, with an empty or partial list and whatever bounds holds, possibly null.
        if (points != null) {
            this.listener.putGPXPointsinMap(this.points, bounds);
        }
    }

    /**
     * Prints on the map every stage GPX file ('etapaN.gpx') from the assets folder
     */
    public void printAllGPX(int totalEtapas) {
        // Blocks the calling thread on asset I/O and XML parsing. The date is taken once, so every
        // stage in this call is compared against the same instant.
        Date date = new Date();
        totalpointsInGPX = new ArrayList<>();

        // The upper limit is inclusive: totalEtapas 2 reads etapa0, etapa1 and etapa2, which makes
        // three listener calls.
        for (int i = 0; i <= totalEtapas; i++) {
            InputStream inputStream = null;
            AssetManager am = context.getApplicationContext().getAssets();
            try {
                inputStream = am.open("etapa" + i + ".gpx");
            } catch (IOException e) {
                // An open failure is only printed. inputStream stays null, the parse below then
                // fails into the outer catch, and the stage is still reported with an empty list.
                e.printStackTrace();
            }

            // A fresh list for each stage means every callback gets only its own stage's points,
            // and earlier lists handed to the listener are not touched again.
            pointsInGPX = null;
            try {
                pointsInGPX = new ArrayList<>();

                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(bufferedInputStream);

                Element element = document.getDocumentElement();
                // getElementsByTagName searches all descendants, so points from every track and
                // segment come in document order.
                NodeList nodeList = element.getElementsByTagName("trkpt");

                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node node = nodeList.item(j);
                    NamedNodeMap nnm = node.getAttributes();
                    // Each point goes into both the per-stage list and the accumulated list. A
                    // missing lat or lon attribute, or a non-numeric value, throws and ends this
                    // stage at the catch, but points already added stay in both lists.
                    pointsInGPX.add(new LatLng(Double.parseDouble(nnm.getNamedItem("lat").getTextContent()), Double.parseDouble(nnm.getNamedItem("lon").getTextContent())));
                    totalpointsInGPX.add(new LatLng(Double.parseDouble(nnm.getNamedItem("lat").getTextContent()), Double.parseDouble(nnm.getNamedItem("lon").getTextContent())));
                }

                // Rebuilt for each stage. If no point was collected, Collections.max throws
                // NoSuchElementException, which is caught, and gpxBounds is left unchanged.
                List<Double> lat = new ArrayList<>();
                List<Double> lon = new ArrayList<>();

                // Branches are tested in order and the first match wins. Before a fixed cutoff,
                // the box covers every stage read so far, so it widens per stage: stage 0 spanning
                // latitudes 38.60–38.70 and stage 1 spanning 38.65–38.80 give 38.60–38.80 after
                // stage 1. Both the cutoff and today's date are read in the default time zone.
                if (date.before(new SimpleDateFormat("yyyy:MM:dd").parse("2018:08:01"))) {
                    for (int j = 0; j < totalpointsInGPX.size(); j++) {
                        lat.add(totalpointsInGPX.get(j).latitude);
                        lon.add(totalpointsInGPX.get(j).longitude);
                    }

                    double maxLatitude = Collections.max(lat);
                    double maxLongitude = Collections.max(lon);
                    double minLatitude = Collections.min(lat);
                    double minLongitude = Collections.min(lon);

                    this.gpxBounds = new LatLngBounds(
                            new LatLng(minLatitude, minLongitude),
                            new LatLng(maxLatitude, maxLongitude));
                } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:01")) {
                    if (i == 0) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:02")) {
                    if (i == 1) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:03")) {
                    if (i == 2) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:04")) {
                    if (i == 3) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:05")) {
                    if (i == 4) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:06")) {
                    if (i == 5) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:08")) {
                    if (i == 6) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:09")) {
                    if (i == 7) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:10")) {
                    if (i == 8) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:11")) {
                    if (i == 9) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:12")) {
                    if (i == 10) {
                        for (int j = 0; j < pointsInGPX.size(); j++) {
                            lat.add(pointsInGPX.get(j).latitude);
                            lon.add(pointsInGPX.get(j).longitude);
                        }

                        double maxLatitude = Collections.max(lat);
                        double maxLongitude = Collections.max(lon);
                        double minLatitude = Collections.min(lat);
                        double minLongitude = Collections.min(lon);

                        this.gpxBounds = new LatLngBounds(
                                new LatLng(minLatitude, minLongitude),
                                new LatLng(maxLatitude, maxLongitude));
                    }
                } else if (date.after(new SimpleDateFormat("yyyy:MM:dd").parse("2018:08:12")) || (new SimpleDateFormat("MM:dd").format(date).equals("08:07"))) {
                    for (int j = 0; j < totalpointsInGPX.size(); j++) {
                        lat.add(totalpointsInGPX.get(j).latitude);
                        lon.add(totalpointsInGPX.get(j).longitude);
                    }

                    double maxLatitude = Collections.max(lat);
                    double maxLongitude = Collections.max(lon);
                    double minLatitude = Collections.min(lat);
                    double minLongitude = Collections.min(lon);

                    this.gpxBounds = new LatLngBounds(
                            new LatLng(minLatitude, minLongitude),
                            new LatLng(maxLatitude, maxLongitude));
                }
            } catch (Exception err) {
                // Covers open, parse, attribute, number and empty-list failures alike. It only
                // prints, and the loop goes on to the next stage.
                err.printStackTrace();
            }

            // Called once per stage even after a failure, always with printOnMap true. The box
            // passed may be null or may belong to an earlier stage, as described above.
            this.listener.putGPXPointsinMap(true, this.gpxBounds, this.pointsInGPX);
        }
    }


    /**
     * Reads all track points of the given GPX file from the app's external files directory,
     * stores them in 'points' and their bounds in 'bounds'
     *
     * @param gpxName the name of the file that contains the track
     */
    private void getAllCoordinatesGPX(String gpxName) {
        InputStream inputStream = null;
        // Reset first, so that onPostExecute can tell a skipped read, which stays null, from an
        // attempted one.
        this.points = null;

        if (gpxName.toString() != null && !gpxName.toString().trim().isEmpty()) {
            try {
                // Created before the file is opened, so a missing file, a parse error or an empty
                // track leaves a non-null empty or partial list, and the callback still fires.
                this.points = new ArrayList<>();
                // The path is the app's external files directory, a separator, then the given
                // name.
                File file = new File(this.context.getExternalFilesDir(null).getAbsolutePath() + File.separator + gpxName);
                inputStream = new FileInputStream(file);

                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(bufferedInputStream);

                Element element = document.getDocumentElement();

                // All trkpt descendants, in document order, whatever track or segment holds them.
                NodeList nodeList = element.getElementsByTagName("trkpt");

                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    NamedNodeMap nnm = node.getAttributes();
                    this.points.add(new LatLng(Double.parseDouble(nnm.getNamedItem("lat").getTextContent()), Double.parseDouble(nnm.getNamedItem("lon").getTextContent())));
                }

                List<Double> lat = new ArrayList<>();
                List<Double> lon = new ArrayList<>();

                // Bounds come from the extremes of each axis. Points (38.70, -9.42) and (38.68,
                // -9.40) give southwest (38.68, -9.42) and northeast (38.70, -9.40).
                for (int i = 0; i < this.points.size(); i++) {
                    lat.add(this.points.get(i).latitude);
                    lon.add(this.points.get(i).longitude);
                }

                // With no track points, the lists are empty and max throws, so the catch leaves
                // bounds at its earlier value.
                double maxLatitude = Collections.max(lat);
                double maxLongitude = Collections.max(lon);
                double minLatitude = Collections.min(lat);
                double minLongitude = Collections.min(lon);
                this.bounds = new LatLngBounds(
                        new LatLng(minLatitude, minLongitude),
                        new LatLng(maxLatitude, maxLongitude));
            } catch (Exception exc) {
                // Logged and printed, not rethrown. Callers learn of a failure only from what
                // points and bounds hold.
                Log.d("DOWNLOADTESTE", "Erro: " + exc.toString());
                exc.printStackTrace();
            }
        }
    }

    /**
     * Loads the stage GPX file from the assets that matches today's date,
     * storing its points in 'points', the first point in 'inicialFocus' and the bounds in 'bounds'
     */
    private void getCoordinatesGPXbyDay() {
        InputStream inputStream = null;
        String[] gpxFileNames = null;
        // Left null when today matches no listed day, so a later reader of points can tell that
        // nothing was loaded.
        this.points = null;
        Date date = new Date();

        try {
            // Today is formatted as month-day in the default time zone, and the first matching
            // entry picks one stage asset. After a fixed cutoff, the last stage is used.
            if (new SimpleDateFormat("MM:dd").format(date).equals("08:02")) {
                gpxFileNames = new String[]{"etapa1.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:03")) {
                gpxFileNames = new String[]{"etapa2.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:04")) {
                gpxFileNames = new String[]{"etapa3.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(date).equals("07:25")) {
                gpxFileNames = new String[]{"etapa4.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:06")) {
                gpxFileNames = new String[]{"etapa5.gpx"};
            } else if (new SimpleDateFormat("MM:dd").format(date).equals("08:08")) {
                gpxFileNames = new String[]{"etapa6.gpx"};
            }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:09")) {
                gpxFileNames = new String[]{"etapa7.gpx"};
            }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:10")) {
                gpxFileNames = new String[]{"etapa8.gpx"};
            }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:11")) {
                gpxFileNames = new String[]{"etapa9.gpx"};
            }else if (new SimpleDateFormat("MM:dd").format(date).equals("08:12")) {
                gpxFileNames = new String[]{"etapa10.gpx"};
            } else if (date.after(new SimpleDateFormat("yyyy:MM:dd").parse("2018:08:12"))) {
                gpxFileNames = new String[]{"etapa10.gpx"};
            }
        } catch (ParseException e) {
            // Only the cutoff literal is parsed here. A failure leaves gpxFileNames null, so
            // nothing is loaded.
            e.printStackTrace();
        }

        if (gpxFileNames != null) {
            try {
                String gpxFileName = "";
                AssetManager am = this.context.getApplicationContext().getAssets();

                // Leaves gpxFileName as the last array entry; with the single-element arrays
                // above, that is the only name.
                for (int i = 0; i != gpxFileNames.length; i++) {
                    gpxFileName = gpxFileNames[i];
                }

                try {
                    inputStream = am.open(gpxFileName);
                } catch (IOException e) {
                    // On failure inputStream stays null, so the parse below throws into the outer
                    // catch.
                    e.printStackTrace();
                }

                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(bufferedInputStream);

                Element element = document.getDocumentElement();

                NodeList nodeList = element.getElementsByTagName("trkpt");

                // Created only after the parse succeeds, so an unreadable asset leaves points
                // null, unlike getAllCoordinatesGPX.
                this.points = new ArrayList<>();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    NamedNodeMap nnm = node.getAttributes();

                    // Remember the first track point as the initial focus
                    if (i == 0) {
                        // Set only from index 0. A track with no points leaves inicialFocus at its
                        // previous value.
                        this.inicialFocus = new LatLng(Double.parseDouble(nnm.getNamedItem("lat").getTextContent()), Double.parseDouble(nnm.getNamedItem("lon").getTextContent()));
                    }

                    this.points.add(new LatLng(Double.parseDouble(nnm.getNamedItem("lat").getTextContent()), Double.parseDouble(nnm.getNamedItem("lon").getTextContent())));
                }

                List<Double> lat = new ArrayList<>();
                List<Double> lon = new ArrayList<>();

                for (int i = 0; i < this.points.size(); i++) {
                    lat.add(this.points.get(i).latitude);
                    lon.add(this.points.get(i).longitude);
                }

                // If the list is empty, max throws and the catch keeps the earlier bounds while
                // points stays an empty list.
                double maxLatitude = Collections.max(lat);
                double maxLongitude = Collections.max(lon);
                double minLatitude = Collections.min(lat);
                double minLongitude = Collections.min(lon);

                this.bounds = new LatLngBounds(
                        new LatLng(minLatitude, minLongitude),
                        new LatLng(maxLatitude, maxLongitude));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
