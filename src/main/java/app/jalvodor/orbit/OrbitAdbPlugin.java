/*
 * Keeps ADB connections to LAN TVs, one per host address, and serves JS calls that read the
 * focused app's package or capture the screen. Connect, disconnect, foreground and screenshot run
 * on a background pool through bg, which turns any exception into a readable rejection message via
 * msg. connect must succeed for a host before foreground or screenshot can use it, because those
 * only look up the cached connection. A failed command drops that cache entry so the next connect
 * starts fresh. Every connection uses the one keypair stored on disk.
 */
package app.jalvodor.orbit;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import dadb.AdbKeyPair;
import dadb.AdbShellResponse;
import dadb.AdbStream;
import dadb.Dadb;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Talks the Android ADB protocol to a TV over the LAN using DADB: reads the
// focused app and takes screenshots.
@CapacitorPlugin(name = "OrbitAdb")
public class OrbitAdbPlugin extends Plugin {
  /**
   * Open connections keyed by the host string. An entry is added only after connect's echo check
   * passes, and removed by disconnect, a failed command or destroy.
   */
  private final ConcurrentHashMap<String, Dadb> conns = new ConcurrentHashMap<>();
  /**
   * Runs the blocking ADB work off the plugin call thread; a cached pool grows with the number of
   * concurrent calls.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool();

  // One RSA keypair per phone; the TV remembers it after one "Allow" prompt.
  private AdbKeyPair keys() throws Exception {
    File dir = new File(getContext().getFilesDir(), "adb");
    if (!dir.exists()) dir.mkdirs();
    File priv = new File(dir, "adbkey"), pub = new File(dir, "adbkey.pub");
    // If either key file is missing, both are regenerated, so the TV will ask for approval again.
    if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub);
    return AdbKeyPair.read(priv, pub);
  }

  private static String host(PluginCall c) throws Exception {
    String h = c.getString("host", "");
    if (!OrbitNetPlugin.lan(h) || !h.matches("^[\\d.]+$"))
      throw new Exception("ADB only to TVs on your home Wi-Fi (LAN IP)");
    return h;
  }

  private void bg(PluginCall c, Callable<JSObject> f) {
    // Catching Throwable means errors also reject the call instead of leaving it pending.
    pool.submit(() -> { try { c.resolve(f.call()); } catch (Throwable e) { c.reject(msg(e)); } });
  }

  private static String msg(Throwable e) {
    String m = String.valueOf(e.getMessage()), n = e.getClass().getSimpleName();
    // Checks run in order, so an auth failure wins over the connection rules. Anything unmatched
    // comes out as class name and message, with a null message shown as "null".
    if (n.contains("Auth") || m.contains("unauthorized"))
      return "The TV did not allow this phone — tap Connect ADB again and press Allow on the TV (tick Always allow)";
    if (e instanceof ConnectException || m.contains("refused"))
      return "TV refused ADB — on the TV turn on Settings › My Fire TV › Developer options › ADB debugging";
    if (e instanceof SocketTimeoutException || m.contains("timed out"))
      return "No answer from the TV — is it on? If it shows “Allow USB debugging?”, press Allow and try again";
    return n + ": " + m;
  }

  private Dadb conn(String h) throws Exception {
    Dadb d = conns.get(h);
    // Commands never connect on their own; JS must call connect first for this exact host string.
    if (d == null) throw new Exception("not connected");
    return d;
  }

  @PluginMethod
  public void connect(PluginCall c) {
    bg(c, () -> {
      String h = host(c);
      // Any earlier connection to the same host is removed and closed first, so a reconnect
      // replaces it instead of leaving it open.
      Dadb old = conns.remove(h);
      if (old != null) { try { old.close(); } catch (Throwable ignore) {} }
      // Port defaults to 5555 when the call gives none.
      Dadb d = Dadb.create(h, c.getInt("port", 5555), keys(), 5000, 60000);
      try {
        AdbShellResponse r = d.shell("echo orbit-ok");  // forces auth now
        if (!r.getOutput().contains("orbit-ok")) throw new Exception("unexpected reply");
      } catch (Throwable t) {
        try { d.close(); } catch (Throwable ignore) {}
        throw t;
      }
      conns.put(h, d);
      JSObject o = new JSObject();
      o.put("state", "device");
      return o;
    });
  }

  @PluginMethod
  public void disconnect(PluginCall c) {
    bg(c, () -> {
      // The host is not validated here; an unknown host simply resolves as disconnected.
      Dadb d = conns.remove(c.getString("host", ""));
      if (d != null) { try { d.close(); } catch (Throwable ignore) {} }
      JSObject o = new JSObject();
      o.put("state", "disconnected");
      return o;
    });
  }

  @PluginMethod
  public void status(PluginCall c) {
    JSObject o = new JSObject();
    // Reports only whether a cached entry exists, not whether the TV still answers, and replies on
    // the call thread without the pool.
    o.put("state", conns.containsKey(c.getString("host", "")) ? "device" : "none");
    c.resolve(o);
  }

  // On a dead ADB link (TV slept and woke, Wi-Fi blip), drop the cached
  // connection so the next command reconnects cleanly instead of failing forever.
  private <T> T guarded(String h, Callable<T> f) throws Exception {
    try { return f.call(); }
    catch (Throwable t) {
      Dadb d = conns.remove(h);
      if (d != null) { try { d.close(); } catch (Throwable ignore) {} }
      // bg passes this new exception through msg again. The refused text still matches and stays
      // as it is, while the auth and timeout texts come back prefixed with "Exception: ".
      throw new Exception(msg(t));
    }
  }

  @PluginMethod
  public void foreground(PluginCall c) {
    bg(c, () -> {
      String h = host(c);
      Dadb d = conn(h);
      // Activity lines are printed before window lines, so the first match comes from the resumed
      // activity when dumpsys reports one.
      String out = guarded(h, () -> d.shell(
        "dumpsys activity activities | grep -E 'mResumedActivity|topResumedActivity' | head -n 2; "
        + "dumpsys window | grep -E 'mCurrentFocus|mFocusedApp' | head -n 2").getOutput());
      // Takes the first dotted name followed by a slash: "u0 com.example.tv/.Main" gives
      // com.example.tv. pkg is null when nothing matches.
      Matcher m = Pattern.compile("([a-zA-Z][\\w]*(?:\\.[\\w]+)+)/").matcher(out);
      JSObject o = new JSObject();
      o.put("pkg", m.find() ? m.group(1) : null);
      return o;
    });
  }

  @PluginMethod
  public void screenshot(PluginCall c) {
    bg(c, () -> {
      String h = host(c);
      Dadb d = conn(h);
      // The stream is closed by try-with-resources even when the read fails, before guarded drops
      // the connection.
      byte[] png = guarded(h, () -> { try (AdbStream s = d.open("exec:screencap -p")) {
        return s.getSource().readByteArray();  // exact bytes, no \n mangling
      } });
      JSObject o = new JSObject();
      // Output under 8 bytes (the length of a PNG signature), or whose second byte differs from
      // that signature, is reported as protected and carries no image data.
      if (png.length < 8 || png[1] != 0x50) { o.put("protected", true); return o; }  // not PNG = protected
      o.put("data", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
      return o;
    });
  }

  @Override
  protected void handleOnDestroy() {
    // Close errors are ignored so one failure does not stop the remaining connections from
    // closing.
    for (Dadb d : conns.values()) try { d.close(); } catch (Throwable ignore) {}
    conns.clear();
  }
}
