/*
 * Tests the Camara plugin end to end through the Puente bridge helper. Each test posts a method
 * call the way the web side does, then checks the JSON answer together with what the call left in
 * Robolectric: started services and activities, renamed or deleted files under
 * filesDir/grabaciones, media store inserts, and the shared preferences that the recording service
 * writes. setUp clears FileProvider's static path cache and builds a new activity for each test,
 * so file URIs resolve against the current test's directory. Small helpers write clips, build the
 * {"ruta": ...} argument and pull out failure messages.
 */
package app.peltavik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric simulates the activity, permissions, content resolver and started intents, and the
 * tests inspect them through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CamaraPluginTest {

    /**
     * A new bridge and MainActivity are built for each test, and every plugin call in this class
     * goes through it.
     */
    private Puente puente;
    /**
     * The grabaciones folder under the activity's filesDir holds every test clip, and it is the
     * folder whose files the path-taking methods accept.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the paths of an authority in a static map, while each test gets a new
        // filesDir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it can only be reached by reflection. A stale entry
        // would map the authority to an earlier test's filesDir.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        puente = new Puente();
        dir = new File(puente.activity.getFilesDir(), "grabaciones");
        dir.mkdirs();
    }

    /**
     * Writes the given text as UTF-8 into dir and returns the file. Its byte length is what
     * listarClips later reports, so "123" gives tamanioBytes 3.
     */
    private File clip(String nombre, String contenido) throws Exception {
        File f = new File(dir, nombre);
        Files.write(f.toPath(), contenido.getBytes("UTF-8"));
        return f;
    }

    /**
     * Calls a method that must fail and returns its error.message. The whole answer is the
     * assertion message, so a failing test shows what the bridge sent.
     */
    private String error(String metodo, JSONObject opciones) throws Exception {
        JSONObject r = puente.llamar(metodo, opciones);
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    /**
     * This is the options object that every path-taking method receives: the absolute path under
     * the key ruta.
     */
    private JSONObject ruta(File f) throws Exception {
        return new JSONObject().put("ruta", f.getAbsolutePath());
    }

    /**
     * Checks that a started service intent targets GrabacionService with accion iniciar and the
     * same camara, audio and calidad the tests pass. This shows the plugin forwards the options as
     * given.
     */
    private static void assertIniciar(Intent i) {
        assertEquals(GrabacionService.class.getName(), i.getComponent().getClassName());
        assertEquals("iniciar", i.getStringExtra("accion"));
        assertEquals("frontal", i.getStringExtra("camara"));
        assertTrue(i.getBooleanExtra("audio", false));
        assertEquals("fhd", i.getStringExtra("calidad"));
    }

    @Test
    public void iniciarGrabacionConPermisoArrancaElServicio() throws Exception {
        // CAMERA is granted beforehand, so the plugin starts the service without showing a
        // permission request.
        shadowOf(puente.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject opciones = new JSONObject().put("camara", "frontal").put("audio", true).put("calidad", "fhd");

        assertTrue(puente.ok("iniciarGrabacion", opciones).getBoolean("ok"));
        assertIniciar(shadowOf(puente.activity).getNextStartedService());
    }

    @Test
    public void iniciarGrabacionSinPermisoLoPideYSigueEnElCallback() throws Exception {
        // No permission is granted in this test, so the plugin has to ask for it before it can
        // answer.
        JSONObject opciones = new JSONObject().put("camara", "frontal").put("audio", true).put("calidad", "fhd");

        // enviar returns at once, because the answer only comes after the permission result is
        // delivered.
        String negada = puente.enviar("iniciarGrabacion", opciones);
        responderPermiso(false);
        JSONObject r = puente.respuesta(negada);
        assertEquals("Permiso de cámara denegado", r.getJSONObject("error").getString("message"));
        // A denial must not start the service; getNextStartedService gives null when no service
        // was started.
        assertEquals(null, shadowOf(puente.activity).getNextStartedService());

        // The second call has a new callback id and asks again, and this time the permission is
        // granted.
        String concedida = puente.enviar("iniciarGrabacion", opciones);
        responderPermiso(true);
        assertTrue(puente.respuesta(concedida).getJSONObject("data").getBoolean("ok"));
        assertIniciar(shadowOf(puente.activity).getNextStartedService());
    }

    /** Answers the system's camera permission dialog the way the system does. */
    private void responderPermiso(boolean concedido) throws Exception {
        ShadowActivity actividad = shadowOf(puente.activity);
        ShadowActivity.IntentForResult pedido = null;
        // The request shows up asynchronously, so this polls up to 500 times at 10 ms, about five
        // seconds. If nothing arrives, pedido stays null and the next line throws.
        for (int i = 0; i < 500 && (pedido = actividad.getNextStartedActivityForResult()) == null; i++) Thread.sleep(10);
        String[] permisos = {Manifest.permission.CAMERA};
        // The permission dialog is an activity started for result, and its intent lists the
        // requested names; only CAMERA is expected.
        assertArrayEquals(permisos, pedido.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The grant is made before the result is delivered, so the application's permission state
        // already matches the result when the plugin's callback runs.
        if (concedido) shadowOf(puente.activity.getApplication()).grantPermissions(permisos);
        // Delivers RESULT_OK with the names and grant results in the extras that the system's
        // permission activity returns.
        actividad.receiveResult(pedido.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permisos)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] {concedido ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void detenerGrabacionDaLaRutaYParaElServicio() throws Exception {
        // Stores the path the service would have saved; detenerGrabacion reads ruta_actual and
        // answers with it.
        puente.prefs().edit().putString("ruta_actual", "/x/20260101_120000.mp4").commit();

        assertEquals("/x/20260101_120000.mp4", puente.ok("detenerGrabacion", new JSONObject()).getString("ruta"));
        // Stopping is sent to the service as accion detener rather than stopping the service
        // directly.
        Intent i = shadowOf(puente.activity).getNextStartedService();
        assertEquals(GrabacionService.class.getName(), i.getComponent().getClassName());
        assertEquals("detener", i.getStringExtra("accion"));
    }

    @Test
    public void checkEstadoLeeLoQueGuardaElServicio() throws Exception {
        // The key grabando comes back under the field grabando, and ruta_actual comes back as
        // rutaActual.
        puente.prefs().edit().putBoolean("grabando", true).putString("ruta_actual", "/x/a.mp4").commit();

        JSONObject estado = puente.ok("checkEstado", new JSONObject());
        assertTrue(estado.getBoolean("grabando"));
        assertEquals("/x/a.mp4", estado.getString("rutaActual"));
    }

    @Test
    public void protegerYDesprotegerRenombranClipYCompanion() throws Exception {
        // A clip and its companion JSON share the base name. Protecting renames both with a PROT_
        // prefix, and unprotecting strips the prefix from both.
        File mp4 = clip("20260101_120000.mp4", "video");
        clip("20260101_120000.json", "{}");

        JSONObject r = puente.ok("protegerClip", ruta(mp4));
        File prot = new File(dir, "PROT_20260101_120000.mp4");
        assertEquals(prot.getAbsolutePath(), r.getString("nuevaRuta"));
        assertTrue(prot.exists() && new File(dir, "PROT_20260101_120000.json").exists());
        assertFalse(mp4.exists());

        r = puente.ok("desprotegerClip", ruta(prot));
        assertEquals(mp4.getAbsolutePath(), r.getString("nuevaRuta"));
        assertTrue(mp4.exists() && new File(dir, "20260101_120000.json").exists());
        assertFalse(prot.exists());
    }

    @Test
    public void losMetodosConRutaRechazanFaltaFueraYInexistente() throws Exception {
        // A real file sits just outside dir, so the escaping path points at something that exists.
        // The rejection must therefore come from the location check, not from the file being
        // absent.
        File fuera = new File(puente.activity.getFilesDir(), "otro.mp4");
        Files.write(fuera.toPath(), new byte[1]);
        // The .. segment climbs out of grabaciones to reach otro.mp4.
        JSONObject escapada = new JSONObject().put("ruta", dir.getAbsolutePath() + "/../otro.mp4");
        String[] metodos = {"protegerClip", "desprotegerClip", "eliminarClip", "reproducirClip",
            "compartirClip", "exportarAlCarrete"};
        // Every path-taking method must give the same three errors: a missing key, a path outside
        // dir, and a missing file inside dir.
        for (String m : metodos) {
            assertEquals(m, "Falta 'ruta'", error(m, new JSONObject()));
            assertEquals(m, "Ruta no permitida", error(m, escapada));
            assertEquals(m, "Archivo no encontrado", error(m, ruta(new File(dir, "no.mp4"))));
        }
        // None of the six methods, eliminarClip included, removed the file outside dir.
        assertTrue(fuera.exists());
    }

    @Test
    public void listarClipsDaLosMasNuevosPrimeroConSuMetadata() throws Exception {
        File viejo = clip("20260101_120000.mp4", "12345");
        // The PROT_ name sorts after the plain one, so putting nuevo first can only come from its
        // later lastModified.
        viejo.setLastModified(1_000_000_000_000L);
        File nuevo = clip("PROT_20260102_120000.mp4", "123");
        nuevo.setLastModified(1_100_000_000_000L);
        // The companion's fields are merged into its clip's entry. A clip without a companion gets
        // none of them, as segundo shows.
        clip("PROT_20260102_120000.json", "{\"camara\":\"frontal\",\"audio\":true,\"calidadLabel\":\"HD\","
            + "\"fechaInicio\":1100000000000,\"velocidadMaxKmh\":88.2,\"velocidadPromedioKmh\":51.5}");

        JSONArray clips = puente.ok("listarClips", new JSONObject()).getJSONArray("clips");
        assertEquals(2, clips.length());
        JSONObject primero = clips.getJSONObject(0);
        assertEquals(nuevo.getAbsolutePath(), primero.getString("ruta"));
        assertEquals("PROT_20260102_120000.mp4", primero.getString("nombre"));
        // tamanioBytes is the mp4's own length, the three bytes of "123", without the companion
        // JSON.
        assertEquals(3, primero.getLong("tamanioBytes"));
        assertEquals(1_100_000_000_000L, primero.getLong("fechaMs"));
        // protegido follows from the PROT_ prefix of the file name.
        assertTrue(primero.getBoolean("protegido"));
        assertEquals("frontal", primero.getString("camara"));
        assertTrue(primero.getBoolean("audio"));
        assertEquals("HD", primero.getString("calidadLabel"));
        assertEquals(1_100_000_000_000L, primero.getLong("fechaInicio"));
        // A zero delta means the doubles must come through the JSON unchanged.
        assertEquals(88.2, primero.getDouble("velocidadMaxKmh"), 0);
        assertEquals(51.5, primero.getDouble("velocidadPromedioKmh"), 0);
        JSONObject segundo = clips.getJSONObject(1);
        assertEquals("20260101_120000.mp4", segundo.getString("nombre"));
        assertFalse(segundo.getBoolean("protegido"));
        assertFalse(segundo.has("camara"));
    }

    @Test
    public void eliminarClipBorraClipYCompanion() throws Exception {
        File mp4 = clip("20260101_120000.mp4", "video");
        File json = clip("20260101_120000.json", "{}");

        // Deleting a clip also removes the companion that has the same base name.
        assertTrue(puente.ok("eliminarClip", ruta(mp4)).getBoolean("ok"));
        assertFalse(mp4.exists());
        assertFalse(json.exists());
    }

    @Test
    public void reproducirClipAbreElVisorConLaUriDelFileProvider() throws Exception {
        File mp4 = clip("20260101_120000.mp4", "video");

        assertTrue(puente.ok("reproducirClip", ruta(mp4)).getBoolean("ok"));
        // The viewer gets ACTION_VIEW on a FileProvider content URI with the read grant flag,
        // because another app cannot open a file in private filesDir by path.
        Intent i = shadowOf(puente.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("content://app.peltavik.mobile.fileprovider/grabaciones/20260101_120000.mp4"), i.getData());
        assertEquals("video/mp4", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void compartirClipAbreElSelectorConTextoDelCompanion() throws Exception {
        File mp4 = clip("20260101_120000.mp4", "video");
        // Only fechaInicio and the two speeds from the companion end up in the share text.
        clip("20260101_120000.json", "{\"fechaInicio\":1767268800000,\"velocidadMaxKmh\":87.5,\"velocidadPromedioKmh\":42.1}");

        assertTrue(puente.ok("compartirClip", ruta(mp4)).getBoolean("ok"));
        Intent chooser = shadowOf(puente.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("video/mp4", envio.getType());
        assertEquals(Uri.parse("content://app.peltavik.mobile.fileprovider/grabaciones/20260101_120000.mp4"),
            envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The expected date is built with the JVM's default locale and time zone, so this line
        // does not depend on where the test runs.
        String fecha = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
            .format(new java.util.Date(1767268800000L));
        // The share text holds the title with the file name, then the date, then the maximum and
        // average speeds in km/h, each on its own line.
        assertEquals("Grabación Peltavik — 20260101_120000.mp4\n" + fecha
            + "\nVelocidad máx: 87.5 km/h\nVelocidad promedio: 42.1 km/h", envio.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exportarAlCarreteCopiaElClipALaGaleria() throws Exception {
        File mp4 = clip("20260101_120000.mp4", "bytes del video");
        ShadowContentResolver resolver = shadowOf(puente.activity.getContentResolver());
        // Registering this stream for the URI that the insert will return captures whatever the
        // plugin writes into the new gallery entry.
        ByteArrayOutputStream galeria = new ByteArrayOutputStream();
        // Robolectric answers an insert with no provider behind it by the URI plus the next id.
        resolver.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), galeria);

        assertTrue(puente.ok("exportarAlCarrete", ruta(mp4)).getBoolean("ok"));
        // The first insert statement holds the ContentValues of the new gallery entry.
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("20260101_120000.mp4", v.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("video/mp4", v.getAsString(MediaStore.Video.Media.MIME_TYPE));
        // RELATIVE_PATH places the video under Movies/Peltavik in shared storage.
        assertEquals("Movies/Peltavik", v.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        // The bytes written to the gallery must equal the clip's content.
        assertEquals("bytes del video", galeria.toString("UTF-8"));
    }

    @Test
    public void exportarAlCarreteRechazaSiLaGaleriaNoCreaLaEntrada() throws Exception {
        File mp4 = clip("20260101_120000.mp4", "video");
        // A registered provider for the MediaStore authority replaces Robolectric's default answer
        // to inserts. Its null insert is what the plugin reports as the error below.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new GaleriaQueRechaza());

        assertEquals("No se pudo crear entrada en galería", error("exportarAlCarrete", ruta(mp4)));
    }

    /** A media provider that refuses every insert. */
    public static class GaleriaQueRechaza extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void actualizarConfigGuardaSoloLasClavesDadas() throws Exception {
        // This value is not named in the call, so it must survive the update.
        puente.prefs().edit().putInt("dias_retencion", 7).commit();

        // limiteGb in the call is stored under the preference key limite_gb.
        assertTrue(puente.ok("actualizarConfig", new JSONObject().put("limiteGb", 5)).getBoolean("ok"));
        assertEquals(5, puente.prefs().getInt("limite_gb", -1));
        assertEquals(7, puente.prefs().getInt("dias_retencion", -1));
    }
}
