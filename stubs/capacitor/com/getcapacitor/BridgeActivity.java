// Stand-in for Capacitor's BridgeActivity, the host: the real Android library can't be built here.
// It makes one instance of each registered plug-in under its @CapacitorPlugin name, passes each call
// from the web side to the @PluginMethod of that name, and calls handleOnDestroy on destroy.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> c) { registered.add(c); }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : registered) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.context = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
      } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
  }

  // A call from the web side; the result completes when the plug-in resolves or rejects it.
  public CompletableFuture<JSObject> callPluginMethod(String pluginId, String methodName, JSObject options) {
    PluginCall call = new PluginCall(options);
    Plugin p = plugins.get(pluginId);
    try {
      Method m = p == null ? null : p.getClass().getMethod(methodName, PluginCall.class);
      if (m == null || !m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
      m.invoke(p, call);
    } catch (NoSuchMethodException e) {
      call.reject("no method " + pluginId + "." + methodName);
    } catch (ReflectiveOperationException e) {
      call.reject(String.valueOf(e.getCause()));
    }
    return call.result;
  }

  @Override
  protected void onDestroy() {
    for (Plugin p : plugins.values()) p.handleOnDestroy();
    super.onDestroy();
  }
}
