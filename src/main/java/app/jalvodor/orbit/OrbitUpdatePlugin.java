/*
 * Capacitor plug-in registered as OrbitUpdate; its class body declares no methods.
 */
package app.jalvodor.orbit;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OrbitUpdate")
public class OrbitUpdatePlugin extends Plugin {
}
