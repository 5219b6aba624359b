/*
 * Smoke test that MainActivity starts with the Camara plugin answering on the bridge.
 * usoAlmacenamiento over a folder holding a 300-byte clip and a 20-byte companion must succeed and
 * report 320 bytes, so the companion JSON counts toward the total.
 */
package app.peltavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaYElPluginCamaraRespondePorElPuente() throws Exception {
        Puente puente = new Puente();
        File dir = new File(puente.activity.getFilesDir(), "grabaciones");
        dir.mkdirs();
        Files.write(new File(dir, "a.mp4").toPath(), new byte[300]);
        Files.write(new File(dir, "a.json").toPath(), new byte[20]);

        JSONObject r = puente.llamar("usoAlmacenamiento", new JSONObject());

        System.out.println("Camara.usoAlmacenamiento -> " + r);
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(320, r.getJSONObject("data").getLong("bytes"));
    }
}
