// Stand-in for Capacitor's PluginCall: the real Android library can't be built here.
// A call from the web side: its options, and the result that resolve or reject completes.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
  private final JSObject data;
  final CompletableFuture<JSObject> result = new CompletableFuture<>();

  PluginCall(JSObject data) { this.data = data; }

  public String getString(String k) { return getString(k, null); }

  public String getString(String k, String def) {
    Object v = data.opt(k);
    return v instanceof String ? (String) v : def;
  }

  public Integer getInt(String k, Integer def) {
    Object v = data.opt(k);
    return v instanceof Number ? (Integer) ((Number) v).intValue() : def;
  }

  public JSArray getArray(String k) {
    JSONArray a = data.optJSONArray(k);
    try { return a == null ? null : new JSArray(a.toString()); } catch (JSONException e) { return null; }
  }

  public JSObject getObject(String k, JSObject def) {
    JSONObject o = data.optJSONObject(k);
    try { return o == null ? def : new JSObject(o.toString()); } catch (JSONException e) { return def; }
  }

  public void resolve() { resolve(new JSObject()); }

  public void resolve(JSObject o) { result.complete(o); }

  public void reject(String msg) { result.completeExceptionally(new Exception(msg)); }
}
