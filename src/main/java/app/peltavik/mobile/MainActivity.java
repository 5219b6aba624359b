/*
 * Hosts the Capacitor bridge, registering CamaraPlugin before the bridge is created in onCreate.
 */
package app.peltavik.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CamaraPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
