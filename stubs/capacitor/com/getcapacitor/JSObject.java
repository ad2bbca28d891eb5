// Stand-in for Capacitor's JSObject: the real Android library can't be built here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException { super(json); }

  @Override
  public JSObject put(String k, Object v) {
    // Unlike Capacitor's JSObject, which ignores a JSONException, this stub throws
    // IllegalArgumentException.
    try { super.put(k, v); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    return this;
  }

  @Override
  public JSObject put(String k, int v) { return put(k, (Object) v); }

  @Override
  public JSObject put(String k, boolean v) { return put(k, (Object) v); }

  @Override
  public String getString(String k) {
    Object v = opt(k);
    return v == null ? null : v.toString();
  }
}
