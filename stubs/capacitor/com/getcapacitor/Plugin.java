// Stand-in for Capacitor's Plugin: the real Android library can't be built here.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  Context context;  // set by BridgeActivity

  public Context getContext() { return context; }

  protected void handleOnDestroy() {}
}
