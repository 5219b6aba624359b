package app.peltavik.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app's web side: launches MainActivity, posts plugin calls to the bridge's
 * androidBridge JavaScript interface and reads the answer that the bridge evaluates in the WebView.
 */
class Puente {

    /** Robolectric has no WebView provider, whose ServiceWorkerController the bridge asks for. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private static final String PREFIJO = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private final WebView webView;
    private int siguienteId = 0;

    Puente() {
        PackageInfo webViewPkg = new PackageInfo();
        webViewPkg.packageName = "com.google.android.webview";
        webViewPkg.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPkg);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** The data of a call that must succeed. */
    JSONObject ok(String metodo, JSONObject opciones) throws Exception {
        JSONObject r = llamar(metodo, opciones);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    /** The preferences that the plugin and the service share. */
    SharedPreferences prefs() {
        return activity.getSharedPreferences(GrabacionService.PREFS, Context.MODE_PRIVATE);
    }

    /** Posts the call as the web side does and returns what the bridge answers. */
    JSONObject llamar(String metodo, JSONObject opciones) throws Exception {
        return respuesta(enviar(metodo, opciones));
    }

    /** Posts the call and returns its callbackId, without waiting for the answer. */
    String enviar(String metodo, JSONObject opciones) throws Exception {
        String callbackId = "cb" + (++siguienteId);
        JSONObject mensaje = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", "Camara")
            .put("methodName", metodo)
            .put("options", opciones);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(mensaje.toString());
        return callbackId;
    }

    /** Waits for the bridge's {@code window.Capacitor.fromNative(...)} of that call. */
    JSONObject respuesta(String callbackId) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(PREFIJO)) {
                JSONObject r = new JSONObject(js.substring(PREFIJO.length(), js.length() - 1));
                if (callbackId.equals(r.getString("callbackId"))) return r;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("El puente no respondió a " + callbackId);
    }
}
