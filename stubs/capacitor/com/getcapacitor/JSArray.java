// Stand-in for Capacitor's JSArray: the real Android library can't be built here.
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
  public JSArray() {}

  public JSArray(String json) throws JSONException { super(json); }

  public JSArray(Collection<?> c) { super(c); }
}
