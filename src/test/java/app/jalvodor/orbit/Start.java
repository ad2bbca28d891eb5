package app.jalvodor.orbit;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start: builds MainActivity, then passes each call line from standard input,
// {"pluginId":…,"methodName":…,"options":{…}}, to the bridge and prints what it gave.
// Run by `mvn -q -o test-compile exec:java`; surefire leaves it out by its name.
@RunWith(RobolectricTestRunner.class)
public class Start {
  // One call through the bridge: the resolved data, or an exception with the rejection.
  static JSObject call(BridgeActivity a, String pluginId, String methodName, String options) throws Exception {
    try {
      return a.callPluginMethod(pluginId, methodName, new JSObject(options)).get(120, TimeUnit.SECONDS);
    } catch (ExecutionException e) { throw (Exception) e.getCause(); }
  }

  @Test
  public void start() throws Exception {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String l; (l = in.readLine()) != null;) {
      if (l.isBlank()) continue;
      JSObject c = new JSObject(l);
      try {
        Object o = c.opt("options");
        System.out.println(call(app.get(), c.getString("pluginId"), c.getString("methodName"), o == null ? "{}" : o.toString()));
      } catch (Exception e) { System.out.println("rejected: " + e.getMessage()); }
    }
    app.destroy();
  }
}
