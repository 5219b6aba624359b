/*
 * Lets the web UI drive native dashcam recording and manage the saved clips. Recording is started
 * and stopped by sending intents to GrabacionService, while the recording flag and current path
 * are read back from the SharedPreferences file named by GrabacionService.PREFS. Clips are .mp4
 * files in the app's "grabaciones" folder, each with an optional .json file of the same name
 * holding metadata. Every method that takes a "ruta" first rejects a missing path, a path outside
 * that folder, or a file that does not exist, and only then acts. A clip counts as protected when
 * its file name starts with "PROT_", and playback and sharing go through FileProvider content
 * URIs.
 */
package app.peltavik.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Plugin nativo para controlar la grabación dashcam desde TypeScript.
 *
 * La grabación vive en GrabacionService (foreground); este plugin arranca/para
 * el servicio desde la UI web y gestiona los clips guardados.
 */
@CapacitorPlugin(
  name = "Camara",
  permissions = {
    @Permission(alias = "camera", strings = {Manifest.permission.CAMERA}),
    @Permission(alias = "audio", strings = {Manifest.permission.RECORD_AUDIO})
  }
)
public class CamaraPlugin extends Plugin {

    // Entry point for starting a recording; if the camera permission is not granted it asks for it
    // and defers the rest to camaraPermisoCallback.
    @PluginMethod
    public void iniciarGrabacion(PluginCall call) {
        // Pedimos el permiso de cámara si falta
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The pending call is handed to the permission request so the callback can later
            // resolve or reject it; the return stops comenzar from running before the user has
            // answered.
            requestPermissionForAlias("camera", call, "camaraPermisoCallback");
            return;
        }
        comenzar(call);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void camaraPermisoCallback(PluginCall call) {
        // The state is checked again because the request may have ended in a denial, which rejects
        // the call.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            comenzar(call);
        } else {
            call.reject("Permiso de cámara denegado");
        }
    }

    private void comenzar(PluginCall call) {
        String camara = call.getString("camara", "trasera");
        // Boolean.TRUE.equals turns a null result into false instead of failing on unboxing.
        boolean audio = Boolean.TRUE.equals(call.getBoolean("audio", false));
        String calidad = call.getString("calidad", "hd");

        // The options default to camara "trasera", audio false and calidad "hd", and are passed to
        // the service as intent extras along with ACCION_INICIAR.
        Intent i = new Intent(getContext(), GrabacionService.class)
            .putExtra("accion", GrabacionService.ACCION_INICIAR)
            .putExtra(GrabacionService.EXTRA_CAMARA, camara)
            .putExtra(GrabacionService.EXTRA_AUDIO, audio)
            .putExtra(GrabacionService.EXTRA_CALIDAD, calidad);
        // Android expects a service started this way to put itself in the foreground soon after it
        // starts.
        getContext().startForegroundService(i);

        // The call resolves as soon as the intent is sent, so ok:true means the service was asked
        // to start, not that recording is running.
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void detenerGrabacion(PluginCall call) {
        SharedPreferences prefs = prefs();
        // The path is read before the stop intent is sent, so the reply carries the value stored
        // at that moment.
        String ruta = prefs.getString("ruta_actual", "");

        Intent i = new Intent(getContext(), GrabacionService.class)
            .putExtra("accion", GrabacionService.ACCION_DETENER);
        // The stop request reaches the service as another start command carrying ACCION_DETENER.
        getContext().startService(i);

        call.resolve(new JSObject().put("ruta", ruta));
    }

    @PluginMethod
    public void checkEstado(PluginCall call) {
        SharedPreferences prefs = prefs();
        // Reports the flags stored by the service; rutaActual comes back null when no path has
        // been stored.
        call.resolve(
            new JSObject()
                .put("grabando", prefs.getBoolean("grabando", false))
                .put("rutaActual", prefs.getString("ruta_actual", null))
        );
    }

    @PluginMethod
    public void protegerClip(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) { call.reject("Falta 'ruta'"); return; }
        java.io.File archivo = new java.io.File(ruta);
        if (!dentroDeGrabaciones(archivo)) { call.reject("Ruta no permitida"); return; }
        if (!archivo.exists()) { call.reject("Archivo no encontrado"); return; }
        String nombre = archivo.getName();
        // Protection is idempotent: a name that already has the prefix resolves with the same path
        // and nothing is renamed.
        if (nombre.startsWith("PROT_")) {
            call.resolve(new JSObject().put("ok", true).put("nuevaRuta", ruta)); return;
        }
        // The new file stays in the same folder with the prefix added, e.g. grabaciones/clip1.mp4
        // becomes grabaciones/PROT_clip1.mp4.
        java.io.File nuevo = new java.io.File(archivo.getParentFile(), "PROT_" + nombre);
        archivo.renameTo(nuevo);
        // The old and new video paths are passed so the companion metadata file gets renamed to
        // match.
        GrabacionService.renombrarJson(ruta, nuevo.getAbsolutePath());
        call.resolve(new JSObject().put("ok", true).put("nuevaRuta", nuevo.getAbsolutePath()));
    }

    @PluginMethod
    public void desprotegerClip(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) { call.reject("Falta 'ruta'"); return; }
        java.io.File archivo = new java.io.File(ruta);
        if (!dentroDeGrabaciones(archivo)) { call.reject("Ruta no permitida"); return; }
        if (!archivo.exists()) { call.reject("Archivo no encontrado"); return; }
        String nombre = archivo.getName();
        // An unprotected clip resolves with its own path unchanged, mirroring protegerClip.
        if (!nombre.startsWith("PROT_")) {
            call.resolve(new JSObject().put("ok", true).put("nuevaRuta", ruta)); return;
        }
        // substring(5) removes the five characters of "PROT_", e.g. PROT_clip1.mp4 becomes
        // clip1.mp4.
        java.io.File nuevo = new java.io.File(archivo.getParentFile(), nombre.substring(5));
        archivo.renameTo(nuevo);
        GrabacionService.renombrarJson(ruta, nuevo.getAbsolutePath());
        call.resolve(new JSObject().put("ok", true).put("nuevaRuta", nuevo.getAbsolutePath()));
    }

    @PluginMethod
    public void listarClips(PluginCall call) {
        java.io.File dir = new java.io.File(getContext().getFilesDir(), "grabaciones");
        // The filter keeps only .mp4 files, so companion .json files never show up as clips;
        // listFiles gives null when the folder does not exist, which yields an empty list.
        java.io.File[] archivos = dir.listFiles(f -> f.getName().endsWith(".mp4"));
        com.getcapacitor.JSArray arr = new com.getcapacitor.JSArray();
        if (archivos != null) {
            // Comparing b to a sorts newest first by modification time.
            java.util.Arrays.sort(archivos, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (java.io.File f : archivos) {
                // Each item carries the absolute path that the other methods expect back as
                // "ruta".
                JSObject item = new JSObject()
                    .put("ruta", f.getAbsolutePath())
                    .put("nombre", f.getName())
                    .put("tamanioBytes", f.length())
                    .put("fechaMs", f.lastModified())
                    .put("protegido", f.getName().startsWith("PROT_"));
                // companion .json con metadata opcional
                leerJsonCompanion(f, item);
                arr.put(item);
            }
        }
        call.resolve(new JSObject().put("clips", arr));
    }

    private void leerJsonCompanion(java.io.File mp4, JSObject destino) {
        // The metadata path is the video path with ".mp4" replaced by ".json", e.g. clip1.mp4 maps
        // to clip1.json.
        java.io.File json = new java.io.File(mp4.getPath().replace(".mp4", ".json"));
        if (!json.exists()) return;
        try {
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(json));
            StringBuilder sb = new StringBuilder();
            String l; while ((l = br.readLine()) != null) sb.append(l);
            br.close();
            // Only the six known keys are copied, and absent keys are left out of the item; read
            // or parse errors are swallowed so the clip still appears with its basic fields.
            org.json.JSONObject meta = new org.json.JSONObject(sb.toString());
            if (meta.has("camara")) destino.put("camara", meta.getString("camara"));
            if (meta.has("audio")) destino.put("audio", meta.getBoolean("audio"));
            if (meta.has("calidadLabel")) destino.put("calidadLabel", meta.getString("calidadLabel"));
            if (meta.has("fechaInicio")) destino.put("fechaInicio", meta.getLong("fechaInicio"));
            if (meta.has("velocidadMaxKmh")) destino.put("velocidadMaxKmh", meta.getDouble("velocidadMaxKmh"));
            if (meta.has("velocidadPromedioKmh")) destino.put("velocidadPromedioKmh", meta.getDouble("velocidadPromedioKmh"));
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void usoAlmacenamiento(PluginCall call) {
        java.io.File dir = new java.io.File(getContext().getFilesDir(), "grabaciones");
        long total = 0;
        // Sums the sizes of every file directly in the folder, .json companions included, without
        // descending into subfolders; a missing folder reports 0.
        java.io.File[] archivos = dir.listFiles();
        if (archivos != null) {
            for (java.io.File f : archivos) {
                total += f.length();
            }
        }
        call.resolve(new JSObject().put("bytes", total));
    }

    @PluginMethod
    public void eliminarClip(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) {
            call.reject("Falta 'ruta'");
            return;
        }
        java.io.File archivo = new java.io.File(ruta);
        if (!dentroDeGrabaciones(archivo)) {
            call.reject("Ruta no permitida");
            return;
        }
        if (!archivo.exists()) {
            call.reject("Archivo no encontrado");
            return;
        }
        // The video is deleted first, then the companion file found by the same .mp4 to .json
        // mapping.
        archivo.delete();
        // También borramos el .json companion si existe
        java.io.File json = new java.io.File(ruta.replace(".mp4", ".json"));
        if (json.exists()) json.delete();
        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void reproducirClip(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) {
            call.reject("Falta 'ruta'");
            return;
        }
        java.io.File archivo = new java.io.File(ruta);
        if (!dentroDeGrabaciones(archivo)) {
            call.reject("Ruta no permitida");
            return;
        }
        if (!archivo.exists()) {
            call.reject("Archivo no encontrado");
            return;
        }

        // The authority is the package name plus ".fileprovider" and has to match a FileProvider
        // declared by the app; getUriForFile throws for files outside that provider's configured
        // paths.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            archivo
        );

        // The read grant lets the chosen player open the content URI, and NEW_TASK allows starting
        // the activity from a context that may not be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "video/mp4")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);

        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void compartirClip(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) {
            call.reject("Falta 'ruta'");
            return;
        }
        java.io.File archivo = new java.io.File(ruta);
        if (!dentroDeGrabaciones(archivo)) {
            call.reject("Ruta no permitida");
            return;
        }
        if (!archivo.exists()) {
            call.reject("Archivo no encontrado");
            return;
        }

        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
            getContext(),
            getContext().getPackageName() + ".fileprovider",
            archivo
        );

        // Construir texto descriptivo con metadata si está disponible
        String texto = "Grabación Peltavik — " + archivo.getName();
        // The share text starts with the file name and adds the start time in dd/MM/yyyy HH:mm
        // using the device locale, then maximum and average speed, e.g. "Velocidad máx: 87.5
        // km/h"; if reading fails, whatever text was built so far is kept.
        java.io.File json = new java.io.File(ruta.replace(".mp4", ".json"));
        if (json.exists()) {
            try {
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(json));
                StringBuilder sb = new StringBuilder();
                String l; while ((l = br.readLine()) != null) sb.append(l);
                br.close();
                org.json.JSONObject meta = new org.json.JSONObject(sb.toString());
                if (meta.has("fechaInicio")) {
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault());
                    texto += "\n" + sdf.format(new java.util.Date(meta.getLong("fechaInicio")));
                }
                if (meta.has("velocidadMaxKmh")) texto += "\nVelocidad máx: " + meta.getDouble("velocidadMaxKmh") + " km/h";
                if (meta.has("velocidadPromedioKmh")) texto += "\nVelocidad promedio: " + meta.getDouble("velocidadPromedioKmh") + " km/h";
            } catch (Exception ignored) {}
        }

        Intent intent = new Intent(Intent.ACTION_SEND)
            .setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, texto)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser intent is what actually gets started, so it needs its own NEW_TASK flag.
        getContext().startActivity(
            Intent.createChooser(intent, "Compartir grabación").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        );

        call.resolve(new JSObject().put("ok", true));
    }

    @PluginMethod
    public void exportarAlCarrete(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) {
            call.reject("Falta 'ruta'");
            return;
        }
        java.io.File archivo = new java.io.File(ruta);
        if (!dentroDeGrabaciones(archivo)) {
            call.reject("Ruta no permitida");
            return;
        }
        if (!archivo.exists()) {
            call.reject("Archivo no encontrado");
            return;
        }

        try {
            android.content.ContentValues values = new android.content.ContentValues();
            // The gallery entry keeps the clip's file name and is placed under Movies/Peltavik in
            // shared storage; RELATIVE_PATH is a MediaStore column from Android 10 onward.
            values.put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, archivo.getName());
            values.put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(android.provider.MediaStore.Video.Media.RELATIVE_PATH, "Movies/Peltavik");

            android.net.Uri uri = getContext().getContentResolver().insert(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the provider refused the insert, so there is nowhere to copy to.
            if (uri == null) { call.reject("No se pudo crear entrada en galería"); return; }

            try (java.io.FileInputStream in = new java.io.FileInputStream(archivo);
                 java.io.OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
                // The file is copied in 64 KiB chunks, and try-with-resources closes both streams.
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            } catch (Exception e) {
                // A copy that fails midway leaves no broken entry in the gallery.
                getContext().getContentResolver().delete(uri, null, null);
                // After the partial entry is removed the exception is thrown again so the outer
                // catch rejects the call with its message.
                throw e;
            }
            call.resolve(new JSObject().put("ok", true));
        } catch (Exception e) {
            call.reject("Error al exportar: " + e.getMessage());
        }
    }

    @PluginMethod
    public void actualizarConfig(PluginCall call) {
        SharedPreferences.Editor editor = prefs().edit();
        // Only options present in the call are written, so an omitted setting keeps its stored
        // value.
        if (call.hasOption("limiteGb")) {
            editor.putInt("limite_gb", call.getInt("limiteGb", 2));
        }
        if (call.hasOption("diasRetencion")) {
            editor.putInt("dias_retencion", call.getInt("diasRetencion", 30));
        }
        // apply writes the changes in the background, so the call resolves without waiting for the
        // disk write.
        editor.apply();
        call.resolve(new JSObject().put("ok", true));
    }

    private SharedPreferences prefs() {
        // Sharing the service's preferences file is how this plugin sees the "grabando" and
        // "ruta_actual" values the service keeps.
        return getContext().getSharedPreferences(GrabacionService.PREFS, Context.MODE_PRIVATE);
    }

    private boolean dentroDeGrabaciones(java.io.File archivo) {
        try {
            // Canonical paths resolve ".." segments and symbolic links, so a path like
            // grabaciones/../x is compared by where it really points.
            String base = new java.io.File(getContext().getFilesDir(), "grabaciones").getCanonicalPath();
            String destino = archivo.getCanonicalPath();
            // Appending the separator means a sibling folder such as "grabaciones2" does not
            // match, and neither does the folder itself; an IOException counts as outside.
            return destino.startsWith(base + java.io.File.separator);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
