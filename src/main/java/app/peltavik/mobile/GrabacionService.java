/*
 * Runs continuous dashcam recording as a foreground service, writing ten-minute MP4 segments plus
 * a JSON sidecar per segment under the app's "grabaciones" directory. An "iniciar" intent opens
 * the chosen camera through Camera2 into a MediaRecorder surface, registers the accelerometer and
 * location listeners, and schedules the rotation runnable; "detener" or destruction undoes all of
 * that. Camera setup runs on a single background executor while every callback, listener and
 * rotation step runs on the main looper, and the shared segment counter lets late setup results be
 * discarded. Each stop closes the session, recorder and device, then finishes the sidecar with the
 * GPS points collected since that segment began. A strong impact renames the current clip with a
 * "PROT_" prefix so the age and size cleanup never deletes it.
 */
package app.peltavik.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrabacionService extends LifecycleService implements SensorEventListener {

    public static final String ACCION_INICIAR = "iniciar";
    public static final String ACCION_DETENER = "detener";
    public static final String EXTRA_CAMARA   = "camara";
    public static final String EXTRA_AUDIO    = "audio";
    public static final String EXTRA_CALIDAD  = "calidad";

    /**
     * SharedPreferences file name, also read by cleanup for "dias_retencion" and "limite_gb" and
     * written with the "grabando" and "ruta_actual" state.
     */
    static final String PREFS = "peltavik_dashcam";
    private static final String CANAL_ID    = "peltavik_grabacion";
    private static final int    NOTIF_ID    = 1001;
    /**
     * Segment length: 10 × 60 × 1000 = 600,000 ms.
     */
    private static final long   DURACION_SEG_MS  = 10 * 60 * 1000L;
    /**
     * Compared against the magnitude of linear acceleration, which excludes gravity, so a phone at
     * rest reads near zero.
     */
    private static final float  UMBRAL_IMPACTO_MS2 = 25f;
    /**
     * Minimum gap between two handled impacts, so one crash does not split recording into many
     * short protected clips.
     */
    private static final long   COOLDOWN_GSENSOR_MS = 10_000L;

    /**
     * Built in onCreate because it reposts itself and so must refer to its own field.
     */
    private Runnable rotarSegmento;

    /**
     * Absolute path of the segment being recorded; null when none is active or setup failed, which
     * also skips the sidecar finish on stop.
     */
    private String  rutaActual    = null;
    private boolean frontal       = false;
    private boolean audio         = false;
    private String  calidadStr    = "sd";

    // Camera2
    private CameraDevice cam2Device = null;
    private CameraCaptureSession cam2Session = null;

    private SensorManager sensorManager;

    private MediaRecorder mediaRecorder = null;
    // Bumped by each stop on the main thread, so a camera setup that finishes after its segment
    // stopped finds it changed and releases what it built.
    private int segmento = 0;
    private final Handler  handler      = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // G-sensor
    private long ultimoImpactoMs = 0;

    // GPS
    private LocationManager locationManager = null;
    /**
     * Filled on the main looper by the location listener and cleared at each segment start, so it
     * holds only points from the current segment.
     */
    private final List<JSONObject> gpsPoints = new ArrayList<>();
    private float  velocidadMaxKmh = 0f;
    private float  sumVelocidadKmh = 0f;
    private int    cntVelocidad    = 0;
    private long   fechaInicioSegmento = 0;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            try {
                JSONObject p = new JSONObject();
                p.put("t",   loc.getTime());
                // Rounds to six decimals, e.g. 40.4167754 becomes 40.416775.
                p.put("lat", Math.round(loc.getLatitude()  * 1_000_000) / 1_000_000.0);
                p.put("lon", Math.round(loc.getLongitude() * 1_000_000) / 1_000_000.0);
                if (loc.hasSpeed()) {
                    // Converts m/s to km/h: 10 m/s gives 36.0 km/h.
                    float kmh = loc.getSpeed() * 3.6f;
                    // One decimal kept in the point; the unrounded value feeds the max, sum and
                    // count used for the sidecar summary.
                    p.put("v", Math.round(kmh * 10.0) / 10.0);
                    if (kmh > velocidadMaxKmh) velocidadMaxKmh = kmh;
                    sumVelocidadKmh += kmh;
                    cntVelocidad++;
                }
                gpsPoints.add(p);
            } catch (Exception ignored) {}
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        rotarSegmento = () -> {
            detenerGrabacionInterna();
            limpiarClips();
            iniciarGrabacionInterna();
            handler.postDelayed(rotarSegmento, DURACION_SEG_MS);
        };
        // The channel must exist before startForeground posts the notification that uses it.
        crearCanalNotificacion();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent is returned when the system restarts the service; nothing is resumed then.
        if (intent == null) return START_NOT_STICKY;

        String accion = intent.getStringExtra("accion");

        if (ACCION_INICIAR.equals(accion)) {
            frontal    = "frontal".equals(intent.getStringExtra(EXTRA_CAMARA));
            audio      = intent.getBooleanExtra(EXTRA_AUDIO, false);
            String c   = intent.getStringExtra(EXTRA_CALIDAD);
            calidadStr = c != null ? c : "sd";

            // Foreground status comes first so camera and microphone use are allowed while in the
            // background.
            startForeground(NOTIF_ID, crearNotificacion());
            registrarSensor();
            registrarGps();
            // Cleanup runs before the new file is created, so the clip about to be recorded is
            // never a deletion candidate.
            limpiarClips();
            iniciarGrabacionInterna();
            handler.postDelayed(rotarSegmento, DURACION_SEG_MS);

        } else if (ACCION_DETENER.equals(accion)) {
            detenerGrabacionInterna();
            handler.removeCallbacks(rotarSegmento);
            desregistrarSensor();
            desregistrarGps();
            // Clears the stored recording flag and path that the start path sets only once the
            // recorder actually starts.
            guardarEstado(false, null);
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        detenerGrabacionInterna();
        handler.removeCallbacks(rotarSegmento);
        desregistrarSensor();
        desregistrarGps();
        // Stops new tasks being accepted; a setup task already queued still runs, and its segment
        // check then releases what it built.
        executor.shutdown();
        guardarEstado(false, null);
        super.onDestroy();
    }

    // ── Grabación ─────────────────────────────────────────────────────────────

    private void iniciarGrabacionInterna() {
        // Resets per-segment timing and GPS statistics before the sidecar is written so the
        // opening JSON carries this segment's start time.
        fechaInicioSegmento = System.currentTimeMillis();
        gpsPoints.clear();
        velocidadMaxKmh = 0f;
        sumVelocidadKmh = 0f;
        cntVelocidad    = 0;

        File dir = new File(getFilesDir(), "grabaciones");
        dir.mkdirs();
        // Names the file by the local start time to the second, e.g. 20240101_083000.mp4.
        String nombre = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(new Date()) + ".mp4";
        File archivo = new File(dir, nombre);
        rutaActual   = archivo.getAbsolutePath();
        escribirJsonCompanion(archivo);
        // Snapshot of the counter; any stop before the callbacks run makes them differ and the
        // built resources are closed instead of kept.
        final int esteSegmento = segmento;

        // Camera setup runs off the main thread; the recorder is handed to the main handler, where
        // the camera and session callbacks also come back.
        executor.execute(() -> {
            try {
                var manager   = (CameraManager) getSystemService(CAMERA_SERVICE);
                String cameraId = encontrarCameraId(manager);
                var chars       = manager.getCameraCharacteristics(cameraId);
                var map         = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Quality picks frame rate and bitrate: "fhd" 24 fps at 1 Mbps, "hd" 15 fps at 500
                // kbps, anything else 10 fps at 200 kbps.
                int fps         = "fhd".equals(calidadStr) ? 24 : "hd".equals(calidadStr) ? 15 : 10;
                int bitrate     = "fhd".equals(calidadStr) ? 1_000_000 : "hd".equals(calidadStr) ? 500_000 : 200_000;
                Size vidSize    = elegirTamanio(map);

                MediaRecorder mrTmp;
                // Tries HEVC first; a failure to configure or prepare it falls back to H.264 with
                // the same settings.
                try {
                    mrTmp = construirMediaRecorder(archivo, fps, bitrate, vidSize, true);
                } catch (Exception e) {
                    Log.w("GrabacionService", "HEVC no disponible, usando H264");
                    mrTmp = construirMediaRecorder(archivo, fps, bitrate, vidSize, false);
                }
                final MediaRecorder mr = mrTmp;
                handler.post(() -> { if (esteSegmento == segmento) mediaRecorder = mr; else mr.release(); });

                // Camera callbacks are delivered on the main handler, the same thread that bumps
                // the segment counter, so the checks inside them cannot race a stop.
                manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice camera) {
                        if (esteSegmento != segmento) { camera.close(); return; }
                        cam2Device = camera;
                        // The recorder's input surface is the only capture target, so frames go
                        // straight to the encoder with no preview.
                        final Surface surface = mr.getSurface();
                        try {
                            camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                                @Override public void onConfigured(CameraCaptureSession session) {
                                    if (esteSegmento != segmento) { session.close(); return; }
                                    cam2Session = session;
                                    try {
                                        CaptureRequest.Builder req = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                        req.addTarget(surface);
                                        // A fixed range with equal bounds asks auto-exposure to
                                        // hold the encoder's frame rate.
                                        req.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fps, fps));
                                        session.setRepeatingRequest(req.build(), null, handler);
                                        // Recording starts only after repeating capture requests
                                        // are flowing into the surface.
                                        mr.start();
                                        guardarEstado(true, rutaActual);
                                    } catch (Exception e) { Log.e("GrabacionService", "capture: " + e.getMessage()); }
                                }
                                @Override public void onConfigureFailed(CameraCaptureSession s) { Log.e("GrabacionService", "onConfigureFailed"); }
                            }, handler);
                        } catch (CameraAccessException e) { Log.e("GrabacionService", "createCaptureSession: " + e.getMessage()); }
                    }
                    @Override public void onDisconnected(CameraDevice camera) { camera.close(); cam2Device = null; }
                    @Override public void onError(CameraDevice camera, int error) { Log.e("GrabacionService", "camera error: " + error); camera.close(); cam2Device = null; }
                }, handler);

            } catch (Exception e) {
                Log.e("GrabacionService", "iniciar: " + e.getMessage());
                // Clearing the path on setup failure keeps the next stop from finishing a sidecar
                // for a clip that was never recorded.
                handler.post(() -> { if (esteSegmento == segmento) rutaActual = null; });
            }
        });
    }

    private void detenerGrabacionInterna() {
        // Bumped before teardown so any setup callbacks still pending for this segment see a
        // changed value and close their own resources.
        segmento++;
        // Capture stops and the session closes before the recorder stops, so no frames are pushed
        // into a surface being torn down.
        if (cam2Session != null) {
            try { cam2Session.stopRepeating(); } catch (Exception ignored) {}
            try { cam2Session.close(); } catch (Exception ignored) {}
            cam2Session = null;
        }
        if (mediaRecorder != null) {
            // Each step is wrapped separately because stop throws if the recorder never started or
            // recorded no data, and the later steps must still run.
            try { mediaRecorder.stop(); }    catch (Exception ignored) {}
            try { mediaRecorder.reset(); }   catch (Exception ignored) {}
            try { mediaRecorder.release(); } catch (Exception ignored) {}
            mediaRecorder = null;
        }
        if (cam2Device != null) {
            try { cam2Device.close(); } catch (Exception ignored) {}
            cam2Device = null;
        }
        // Finishes the sidecar while gpsPoints still hold this segment's data, before the next
        // start clears them.
        if (rutaActual != null) finalizarJsonCompanion(new File(rutaActual));
        rutaActual = null;
    }

    /**
     * Setter order follows MediaRecorder's state machine: sources, then output format, then
     * encoders and video parameters, then output file, with prepare last.
     */
    private MediaRecorder construirMediaRecorder(File archivo, int fps, int bitrate, Size vidSize, boolean hevc) throws Exception {
        MediaRecorder mr = new MediaRecorder();
        if (audio) mr.setAudioSource(MediaRecorder.AudioSource.MIC);
        mr.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (audio) mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mr.setVideoEncoder(hevc ? MediaRecorder.VideoEncoder.HEVC : MediaRecorder.VideoEncoder.H264);
        mr.setVideoSize(vidSize.getWidth(), vidSize.getHeight());
        mr.setVideoFrameRate(fps);
        mr.setVideoEncodingBitRate(bitrate);
        mr.setOutputFile(archivo.getAbsolutePath());
        // A recorder that fails to prepare is released before the caller builds another.
        try { mr.prepare(); } catch (Exception e) { mr.release(); throw e; }
        return mr;
    }

    /**
     * Returns the first camera whose lens faces the requested way; if none matches it falls back
     * to the first listed camera.
     */
    private String encontrarCameraId(CameraManager manager) throws CameraAccessException {
        int facing = frontal ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : manager.getCameraIdList()) {
            Integer f = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == facing) return id;
        }
        return manager.getCameraIdList()[0];
    }

    /**
     * Picks the recorder output size whose pixel count is nearest the quality target; for "hd" the
     * target is 1280 × 720 = 921,600 pixels, so 1280×720 wins with difference 0, and ties keep the
     * earlier size.
     */
    private Size elegirTamanio(StreamConfigurationMap map) {
        Size[] sizes = map.getOutputSizes(MediaRecorder.class);
        int tw = "fhd".equals(calidadStr) ? 1920 : "hd".equals(calidadStr) ? 1280 : 640;
        int th = "fhd".equals(calidadStr) ? 1080 : "hd".equals(calidadStr) ? 720  : 480;
        Size best = sizes[0];
        long bestDiff = Long.MAX_VALUE;
        for (Size s : sizes) {
            // Long arithmetic keeps the product of width and height from overflowing int.
            long diff = Math.abs((long) s.getWidth() * s.getHeight() - (long) tw * th);
            if (diff < bestDiff) { bestDiff = diff; best = s; }
        }
        return best;
    }

    // ── GPS (LocationManager, sin Google Play Services) ───────────────────────

    private void registrarGps() {
        // Both GPS and network providers feed the same listener; either may throw if disabled or
        // lacking permission, and that failure is ignored per provider.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) return;
        try {
            // Intervalo 5 s, distancia mínima 10 m
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 5_000L, 10f, locationListener, Looper.getMainLooper());
        } catch (Exception ignored) {}
        try {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 5_000L, 10f, locationListener, Looper.getMainLooper());
        } catch (Exception ignored) {}
    }

    private void desregistrarGps() {
        if (locationManager != null) {
            try { locationManager.removeUpdates(locationListener); } catch (Exception ignored) {}
        }
    }

    // ── G-Sensor ──────────────────────────────────────────────────────────────

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only linear acceleration is registered, but the type check keeps other sensors from
        // triggering the impact path.
        if (event.sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) return;

        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Euclidean magnitude: (18, 18, 0) gives about 25.46 and triggers, while (15, 20, 0) gives
        // exactly 25 and does not, because the test is strictly greater.
        float mag = (float) Math.sqrt(x * x + y * y + z * z);

        long ahora = System.currentTimeMillis();
        if (mag > UMBRAL_IMPACTO_MS2 && ahora - ultimoImpactoMs > COOLDOWN_GSENSOR_MS) {
            ultimoImpactoMs = ahora;
            // Protection happens before the stop so the stop finishes the sidecar under the
            // renamed path.
            if (rutaActual != null) protegerArchivoActual(rutaActual);
            // The pending rotation is removed and rescheduled so the new segment gets a full ten
            // minutes and only one rotation stays queued.
            handler.removeCallbacks(rotarSegmento);
            detenerGrabacionInterna();
            iniciarGrabacionInterna();
            handler.postDelayed(rotarSegmento, DURACION_SEG_MS);
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void registrarSensor() {
        Sensor acel = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (acel != null) sensorManager.registerListener(this, acel, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void desregistrarSensor() {
        sensorManager.unregisterListener(this);
    }

    // ── Limpieza ──────────────────────────────────────────────────────────────

    void limpiarClips() {
        // Zero or negative for either setting disables that rule.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        int diasRetencion = prefs.getInt("dias_retencion", 30);
        int limiteGb      = prefs.getInt("limite_gb", 2);
        File dir = new File(getFilesDir(), "grabaciones");
        // Protected clips and non-MP4 files are excluded from deletion but still count toward
        // directory usage.
        File[] noProtegidos = dir.listFiles(f ->
            f.getName().endsWith(".mp4") && !f.getName().startsWith("PROT_"));
        if (noProtegidos == null) return;
        // Sorted oldest first so both rules delete the oldest clips first.
        Arrays.sort(noProtegidos, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));

        if (diasRetencion > 0) {
            // With the default 30 days the cutoff is now minus 2,592,000,000 ms.
            long cutoff = System.currentTimeMillis() - (long) diasRetencion * 24 * 60 * 60 * 1000;
            for (File f : noProtegidos) {
                if (f.lastModified() < cutoff) borrarConJson(f);
            }
            // re-listar después de borrados por días
            noProtegidos = dir.listFiles(f -> f.getName().endsWith(".mp4") && !f.getName().startsWith("PROT_"));
            if (noProtegidos == null) return;
            Arrays.sort(noProtegidos, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        }

        if (limiteGb > 0) {
            // The default 2 gives 2,147,483,648 bytes.
            long limiteBytes = (long) limiteGb * 1024 * 1024 * 1024;
            int i = 0;
            while (usoDirectorio(dir) > limiteBytes && i < noProtegidos.length) borrarConJson(noProtegidos[i++]);
        }
    }

    /**
     * Counts every file in the directory, including sidecars and protected clips, without
     * descending into subdirectories.
     */
    private long usoDirectorio(File dir) {
        long total = 0;
        File[] archivos = dir.listFiles();
        if (archivos != null) for (File a : archivos) total += a.length();
        return total;
    }

    private void borrarConJson(File mp4) {
        mp4.delete();
        // The sidecar shares the clip's path with the extension swapped.
        File json = new File(mp4.getPath().replace(".mp4", ".json"));
        if (json.exists()) json.delete();
    }

    private void protegerArchivoActual(String ruta) {
        File archivo = new File(ruta);
        if (!archivo.getName().startsWith("PROT_")) {
            // The "PROT_" prefix is what cleanup filters on, and the check above keeps an already
            // protected clip from gaining a second prefix.
            File nuevo = new File(archivo.getParentFile(), "PROT_" + archivo.getName());
            if (archivo.renameTo(nuevo)) {
                // The path is updated only when the rename succeeds; otherwise the clip stays
                // unprotected and keeps its old path.
                rutaActual = nuevo.getAbsolutePath();
                renombrarJson(ruta, nuevo.getAbsolutePath());
            }
        }
    }

    static void renombrarJson(String rutaVieja, String rutaNueva) {
        File jsonViejo = new File(rutaVieja.replace(".mp4", ".json"));
        if (jsonViejo.exists())
            jsonViejo.renameTo(new File(rutaNueva.replace(".mp4", ".json")));
    }

    // ── JSON companion ────────────────────────────────────────────────────────

    private String calidadLabel() {
        return "fhd".equals(calidadStr) ? "FHD" : "hd".equals(calidadStr) ? "HD" : "SD";
    }

    private String camaraLabel() { return frontal ? "frontal" : "trasera"; }

    /** Inicio: guarda fecha + cámara (sin GPS aún — se añade al cerrar). */
    private void escribirJsonCompanion(File mp4) {
        // Built by hand because only booleans, numbers and fixed labels are inserted, none needing
        // escaping.
        String json = "{\"fechaInicio\":" + fechaInicioSegmento
            + ",\"camara\":\"" + camaraLabel()
            + "\",\"audio\":" + audio
            + ",\"calidadLabel\":\"" + calidadLabel() + "\"}";
        try (FileWriter fw = new FileWriter(new File(mp4.getPath().replace(".mp4", ".json")))) {
            fw.write(json);
        } catch (Exception e) {
            Log.w("GrabacionService", "No se pudo escribir JSON: " + e.getMessage());
        }
    }

    /** Cierre: reescribe el JSON con los datos del segmento, el array GPS y la velocidad. */
    private void finalizarJsonCompanion(File mp4) {
        try {
            JSONObject json = new JSONObject();
            json.put("fechaInicio",  fechaInicioSegmento);
            json.put("camara",       camaraLabel());
            json.put("audio",        audio);
            json.put("calidadLabel", calidadLabel());
            // GPS fields are added only when points exist; points with no speed still produce a
            // maximum of 0.0 but no average.
            if (!gpsPoints.isEmpty()) {
                json.put("gpsPoints",             new JSONArray(gpsPoints));
                json.put("velocidadMaxKmh",        Math.round(velocidadMaxKmh * 10.0) / 10.0);
                if (cntVelocidad > 0)
                    json.put("velocidadPromedioKmh", Math.round(sumVelocidadKmh / cntVelocidad * 10.0) / 10.0);
            }
            // Overwrites the opening sidecar, so the finished file holds the start fields plus the
            // GPS data.
            try (FileWriter fw = new FileWriter(new File(mp4.getPath().replace(".mp4", ".json")))) { fw.write(json.toString()); }
        } catch (Exception e) {
            Log.w("GrabacionService", "No se pudo finalizar JSON GPS: " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void guardarEstado(boolean grabando, String ruta) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putBoolean("grabando", grabando)
            .putString("ruta_actual", ruta)
            .apply();
    }

    private void crearCanalNotificacion() {
        NotificationChannel canal = new NotificationChannel(
            CANAL_ID, "Grabación Peltavik", NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Cámara de seguridad activa");
        getSystemService(NotificationManager.class).createNotificationChannel(canal);
    }

    private Notification crearNotificacion() {
        // The notification's stop action sends "detener" back to this service's onStartCommand.
        Intent stopIntent = new Intent(this, GrabacionService.class).putExtra("accion", ACCION_DETENER);
        PendingIntent stopPi = PendingIntent.getService(
            this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent openPi = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CANAL_ID)
            .setContentTitle("Peltavik · Grabando")
            .setContentText("Cámara de seguridad activa")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentIntent(openPi)
            .addAction(android.R.drawable.ic_media_pause, "Detener", stopPi)
            .setOngoing(true)
            .build();
    }
}
