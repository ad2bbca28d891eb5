/*
 * Registers the three Orbit plugins before the bridge activity starts, so the web app can call
 * them once it loads.
 */
package app.jalvodor.orbit;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OrbitNetPlugin.class);
        registerPlugin(OrbitAdbPlugin.class);
        registerPlugin(OrbitUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
