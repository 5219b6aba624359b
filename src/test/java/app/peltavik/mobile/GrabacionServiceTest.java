/*
 * Drives GrabacionService the way the app does. Each test starts a recording through the plugin
 * bridge, builds the service from the intent the plugin started, and then watches the shared
 * preferences, the companion JSON files, the MediaRecorder shadow, and the sensor and location
 * registrations. Robolectric supplies fake cameras with a chosen lens facing and output sizes, a
 * linear acceleration sensor, and a location manager that the tests feed by hand. Recording begins
 * asynchronously, so the tests poll the main looper until the service stores grabando. The cases
 * cover clip rotation, stopping from the notification, stopping during camera setup, GPS points,
 * impact protection, and pruning by age and size.
 */
package app.peltavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The service started by the plugin's intents, on Robolectric's camera, sensor and location. */
@RunWith(RobolectricTestRunner.class)
public class GrabacionServiceTest {

    /**
     * One day in milliseconds, used to back-date clip modification times.
     */
    private static final long DIA_MS = 24 * 60 * 60 * 1000L;

    private Puente puente;
    private Application app;
    private File dir;
    /**
     * This is the only linear acceleration sensor registered, and the impact tests send their
     * events to it.
     */
    private Sensor acelerometro;

    @Before
    public void setUp() {
        puente = new Puente();
        app = puente.activity.getApplication();
        // Both permissions are granted up front, so iniciarGrabacion starts the service at once
        // and the service can register for location updates.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        dir = new File(app.getFilesDir(), "grabaciones");
        acelerometro = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(acelerometro);
    }

    /**
     * Registers a camera with the given id and lens facing whose stream configuration map offers
     * the listed sizes for ImageFormat.PRIVATE output.
     */
    private void camara(String id, int facing, Size... tamanios) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder mapa = StreamConfigurationMapBuilder.newBuilder();
        for (Size s : tamanios) mapa.addOutputSize(ImageFormat.PRIVATE, s);
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, mapa.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /**
     * A single back camera offering 1280x720, enough for tests that only need recording to start.
     */
    private void camaraTrasera() {
        camara("0", CameraCharacteristics.LENS_FACING_BACK, new Size(1280, 720));
    }

    /** iniciarGrabacion through the bridge, and the service built for the intent that it sends. */
    private ServiceController<GrabacionService> servicio(JSONObject opciones) throws Exception {
        puente.ok("iniciarGrabacion", opciones);
        // The service is built from the started intent, so it sees exactly the extras the plugin
        // wrote.
        return Robolectric.buildService(GrabacionService.class, shadowOf(app).getNextStartedService());
    }

    /** The service of {@link #servicio} created and given its intent. */
    private GrabacionService iniciar(JSONObject opciones) throws Exception {
        // startCommand(0, 1) means no flags and start id 1; detenerDesdeLaNotificacion later
        // delivers start id 2.
        return servicio(opciones).create().startCommand(0, 1).get();
    }

    /** Waits until the service stores grabando=true with a clip other than {@code anterior}. */
    private String esperarGrabando(String anterior) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Idling runs work posted to the main thread, and the sleep below gives background
            // work time to store the state.
            shadowOf(Looper.getMainLooper()).idle();
            String ruta = puente.prefs().getString("ruta_actual", null);
            // Requiring a path other than anterior lets the rotation tests wait for the next clip
            // instead of matching the previous one.
            if (puente.prefs().getBoolean("grabando", false) && ruta != null && !ruta.equals(anterior)) return ruta;
            Thread.sleep(10);
        }
        throw new AssertionError("No empezó a grabar");
    }

    /**
     * Reads a private field of the service by reflection, to reach its recorder, executor, camera
     * device or current path.
     */
    private static Object campo(GrabacionService s, String nombre) throws Exception {
        Field f = GrabacionService.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(s);
    }

    /**
     * Reads the companion as UTF-8 JSON from the clip path with .mp4 replaced by .json.
     */
    private static JSONObject json(String rutaMp4) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(rutaMp4.replace(".mp4", ".json")).toPath()), "UTF-8"));
    }

    /**
     * Presses the notification's first action. Robolectric only records the service intent that
     * the PendingIntent starts, so that intent is handed by hand to the running instance as start
     * id 2.
     */
    private void detenerDesdeLaNotificacion(GrabacionService s) throws Exception {
        Notification n = shadowOf(s).getLastForegroundNotification();
        n.actions[0].actionIntent.send();
        Intent detener = shadowOf(app).getNextStartedService();
        s.onStartCommand(detener, 0, 2);
    }

    @Test
    public void iniciarPoneElServicioEnPrimerPlanoYGrabaConLaCamaraElegida() throws Exception {
        // The back camera offers only 640x480 and the front camera three sizes, so both the chosen
        // camera and the chosen size can be told apart.
        camara("0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480));
        camara("1", CameraCharacteristics.LENS_FACING_FRONT, new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));

        // Asking for hd on the front camera should give the 1280x720 recorder size asserted below.
        GrabacionService s = iniciar(new JSONObject().put("camara", "frontal").put("audio", false).put("calidad", "hd"));
        String ruta = esperarGrabando(null);

        assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("peltavik_grabacion", n.getChannelId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Detener", n.actions[0].title);
        // The stop action is a service PendingIntent carrying accion detener, the same action that
        // the plugin's detenerGrabacion sends.
        assertTrue(shadowOf(n.actions[0].actionIntent).isService());
        assertEquals("detener", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("accion"));
        // While recording, the service listens to the acceleration sensor and to location updates.
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).hasListener(s, acelerometro));
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

        // The clip name is eight digits, an underscore, six digits and .mp4, and the clip lies
        // directly in grabaciones.
        assertTrue(new File(ruta).getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertEquals(dir.getAbsolutePath(), new File(ruta).getParent());
        // The companion already exists while recording, before any stop.
        JSONObject companion = json(ruta);
        assertEquals("frontal", companion.getString("camara"));
        assertFalse(companion.getBoolean("audio"));
        // calidad hd is stored in the companion with the label HD.
        assertEquals("HD", companion.getString("calidadLabel"));
        assertTrue(companion.getLong("fechaInicio") > 0);

        // The recorder must be recording with the HEVC encoder, at 1280x720 taken from the front
        // camera's sizes, into the clip path.
        ShadowMediaRecorder mr = shadowOf((MediaRecorder) campo(s, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mr.getState());
        assertEquals(MediaRecorder.VideoEncoder.HEVC, mr.getVideoEncoder());
        assertEquals(1280, mr.getVideoWidth());
        assertEquals(720, mr.getVideoHeight());
        assertEquals(ruta, mr.getOutputPath());
    }

    @Test
    public void sinCamaraRegistraElFalloYElServicioSigue() throws Exception {
        // No camera is registered in this test, so starting a recording has to fail.
        GrabacionService s = iniciar(new JSONObject());
        // Polls for up to about five seconds until the service logs something under its tag.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("GrabacionService").isEmpty(); i++) Thread.sleep(10);

        // The failure is logged with the prefix iniciar:, and the service keeps running without
        // setting grabando.
        assertTrue(ShadowLog.getLogsForTag("GrabacionService").get(0).msg.startsWith("iniciar: "));
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertFalse(puente.prefs().getBoolean("grabando", false));
    }

    @Test
    public void cadaDiezMinutosCierraElClipYEmpiezaOtro() throws Exception {
        camaraTrasera();
        iniciar(new JSONObject());
        String primera = esperarGrabando(null);

        Thread.sleep(1100); // clip names carry the second of the wall clock
        // Advancing the main looper by ten minutes fires the rotation, and esperarGrabando then
        // waits for a path other than the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        String segunda = esperarGrabando(primera);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        String tercera = esperarGrabando(segunda);

        // The first and third clips differ, and the second and third each have their own
        // companion.
        assertNotEquals(primera, tercera);
        assertTrue(new File(segunda.replace(".mp4", ".json")).exists());
        assertTrue(new File(tercera.replace(".mp4", ".json")).exists());
    }

    @Test
    public void detenerDesdeLaNotificacionCierraElClipYPara() throws Exception {
        camaraTrasera();
        GrabacionService s = iniciar(new JSONObject());
        esperarGrabando(null);
        // The recorder is taken before stopping, so its state can still be checked after the
        // service lets go of it.
        MediaRecorder recorder = (MediaRecorder) campo(s, "mediaRecorder");

        detenerDesdeLaNotificacion(s);

        // The stop releases the recorder, clears grabando and ruta_actual, leaves the foreground,
        // stops the service itself, and unregisters the sensor and location listeners.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(puente.prefs().getBoolean("grabando", true));
        assertFalse(puente.prefs().contains("ruta_actual"));
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(s));
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void detenerMientrasSePreparaLaCamaraNoDejaNadaGrabando() throws Exception {
        camaraTrasera();
        // The service is only created here; its start command comes after the executor has been
        // blocked.
        var servicio = servicio(new JSONObject()).create();
        ExecutorService executor = (ExecutorService) campo(servicio.get(), "executor");
        CountDownLatch preparando = new CountDownLatch(1);
        // A task that waits on the latch occupies the executor, so the stop below arrives while
        // the service's start work is still queued behind it.
        executor.execute(() -> { try { preparando.await(); } catch (InterruptedException ignored) {} });
        servicio.startCommand(0, 1);

        // The stop is delivered first, and only then is the blocked preparation let go.
        detenerDesdeLaNotificacion(servicio.get());
        preparando.countDown();
        // Waiting on an empty task submitted last lets earlier tasks finish first, as long as the
        // executor runs tasks in order. Idling then runs whatever they posted to the main thread.
        executor.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();

        // The late preparation must leave no recorder, no camera device and no grabando flag
        // behind.
        assertNull(campo(servicio.get(), "mediaRecorder"));
        assertNull(campo(servicio.get(), "cam2Device"));
        assertFalse(puente.prefs().getBoolean("grabando", false));
    }

    @Test
    public void cadaFixSumaUnPuntoYLasVelocidadesAlCompanion() throws Exception {
        camaraTrasera();
        GrabacionService s = iniciar(new JSONObject());
        String ruta = esperarGrabando(null);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Speeds are in m/s, and -1 marks a fix that carries no speed.
        float[] velocidades = {10f, 20f, -1f};
        for (int i = 0; i < velocidades.length; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Latitude grows by one per fix so the stored points can be told apart.
            fix.setLatitude(40.41677549 + i);
            fix.setLongitude(-3.70379021);
            // Fix times are 5000 ms apart, so point 1 has t equal to the base time plus 5000.
            fix.setTime(1_767_268_800_000L + i * 5000);
            fix.setElapsedRealtimeNanos(i * 5_000_000_000L); // the 5 s between requested fixes
            if (velocidades[i] >= 0) fix.setSpeed(velocidades[i]);
            shadowOf(lm).simulateLocation(fix);
            // Idling lets the location listener handle each fix on the main looper before the next
            // one is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Stopping is what writes the points and speeds into the companion.
        detenerDesdeLaNotificacion(s);

        JSONObject companion = json(ruta);
        JSONArray puntos = companion.getJSONArray("gpsPoints");
        assertEquals(3, puntos.length());
        JSONObject p = puntos.getJSONObject(1);
        assertEquals(1_767_268_805_000L, p.getLong("t"));
        // lat and lon come out at six decimals: 41.41677549 becomes 41.416775 and -3.70379021
        // becomes -3.70379.
        assertEquals(41.416775, p.getDouble("lat"), 0);
        assertEquals(-3.70379, p.getDouble("lon"), 0);
        // v is in km/h: 20 m/s times 3.6 gives 72.
        assertEquals(72.0, p.getDouble("v"), 0);
        assertFalse(puntos.getJSONObject(2).has("v"));
        // The maximum is 72, and the average is (36 + 72) / 2 = 54, counting only fixes that carry
        // a speed.
        assertEquals(72.0, companion.getDouble("velocidadMaxKmh"), 0);
        assertEquals(54.0, companion.getDouble("velocidadPromedioKmh"), 0);
    }

    @Test
    public void unImpactoProtegeElClipYEmpiezaOtroUnoLeveOSegundoNo() throws Exception {
        camaraTrasera();
        GrabacionService s = iniciar(new JSONObject());
        String ruta = esperarGrabando(null);
        Files.write(new File(ruta).toPath(), new byte[10]); // the recorder shadow writes no file

        // The service treats this reading as mild: nothing is protected and the same clip stays
        // current.
        acelerar(14f, 14f, 14f);
        assertEquals(ruta, campo(s, "rutaActual"));
        assertTrue(new File(ruta).exists());

        // A stronger reading protects the clip: the clip and its companion are renamed with PROT_,
        // and a new unprotected clip with its own companion begins.
        acelerar(20f, 20f, 0f);
        File prot = new File(dir, "PROT_" + new File(ruta).getName());
        assertTrue(prot.exists());
        assertTrue(new File(prot.getPath().replace(".mp4", ".json")).exists());
        String nueva = (String) campo(s, "rutaActual");
        assertFalse(new File(nueva).getName().startsWith("PROT_"));
        assertTrue(new File(nueva.replace(".mp4", ".json")).exists());
        // The new clip also gets content so its existence can be checked after the next event.
        Files.write(new File(nueva).toPath(), new byte[10]);

        // A second strong reading does not protect the new clip again.
        acelerar(30f, 0f, 0f);
        assertEquals(nueva, campo(s, "rutaActual"));
        assertTrue(new File(nueva).exists());
    }

    /**
     * Sends one linear acceleration event with the given x, y and z to every listener of the
     * sensor.
     */
    private void acelerar(float x, float y, float z) {
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(acelerometro).setValues(new float[] {x, y, z}).build());
    }

    /**
     * Creates a file of the given length with setLength, without writing data, and back-dates its
     * modification time by edadMs.
     */
    private File clipDe(String nombre, long bytes, long edadMs) throws Exception {
        dir.mkdirs();
        File f = new File(dir, nombre);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(bytes); }
        f.setLastModified(System.currentTimeMillis() - edadMs);
        return f;
    }

    @Test
    public void podaPorDiasYLuegoPorTamanioConLaConfigDelPlugin() throws Exception {
        // The plugin saves the limits to the shared preferences, and the service applies them when
        // it starts, even with no camera registered.
        puente.ok("actualizarConfig", new JSONObject().put("limiteGb", 1).put("diasRetencion", 3));
        File viejo = clipDe("20260101_120000.mp4", 10, 5 * DIA_MS);
        File viejoJson = clipDe("20260101_120000.json", 10, 5 * DIA_MS);
        File protegido = clipDe("PROT_20260101_130000.mp4", 10, 5 * DIA_MS);
        File grandeViejo = clipDe("20260110_120000.mp4", 600L << 20, 2 * DIA_MS);
        File grandeNuevo = clipDe("20260111_120000.mp4", 600L << 20, DIA_MS);

        iniciar(new JSONObject());

        // Five days is older than the three-day limit, so the clip and its companion go, while the
        // PROT_ clip survives despite its age.
        assertFalse(viejo.exists());
        assertFalse(viejoJson.exists());
        assertTrue(protegido.exists());
        // The two clips of 600L << 20 bytes add up to 1200 MiB, above a 1 GB limit. Deleting the
        // older one leaves 600 MiB, which is under it.
        assertFalse(grandeViejo.exists());
        assertTrue(grandeNuevo.exists());
    }

    @Test
    public void ceroApagaAmbasReglas() throws Exception {
        // Zero turns off both rules, so a 400-day-old clip and a 3L << 30 byte clip both remain.
        puente.ok("actualizarConfig", new JSONObject().put("limiteGb", 0).put("diasRetencion", 0));
        File viejo = clipDe("20260101_120000.mp4", 10, 400 * DIA_MS);
        File grande = clipDe("20260110_120000.mp4", 3L << 30, DIA_MS);

        iniciar(new JSONObject());

        assertTrue(viejo.exists());
        assertTrue(grande.exists());
    }
}
