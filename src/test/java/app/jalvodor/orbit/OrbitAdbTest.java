/*
 * Drives the OrbitAdb plug-in through a fresh MainActivity per test, calling it as the web side
 * would via Start.call, and checks connect, status, foreground, screenshot and disconnect against
 * the TV at 10.77.0.2. The start method builds the activity before each test and stop tears it
 * down after, so no ADB link carries over between tests. A rejected call surfaces as an exception,
 * and the rejection helper turns it into its message string for matching.
 */
package app.jalvodor.orbit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Runs inside stubs/lan, where the TV stand-in is an ADB device on 10.77.0.2:5555.
@RunWith(RobolectricTestRunner.class)
public class OrbitAdbTest {
  private ActivityController<MainActivity> app;

  @Before
  public void start() { app = Robolectric.buildActivity(MainActivity.class).setup(); }

  /**
   * Skips destroy when the test already destroyed the activity itself, as
   * destroyingTheActivityClosesItsLinks does.
   */
  @After
  public void stop() { if (!app.get().isDestroyed()) app.destroy(); }

  private JSObject adb(String method, String options) throws Exception {
    return Start.call(app.get(), "OrbitAdb", method, options);
  }

  /**
   * A call that unexpectedly resolves still yields a string, prefixed "resolved ", so the
   * startsWith or endsWith check fails instead of the test throwing.
   */
  private String rejection(String method, String options) {
    try { return "resolved " + adb(method, options); } catch (Exception e) { return e.getMessage(); }
  }

  @Test
  public void connectMakesTheTvADevice() throws Exception {
    // Before connect the host reports "none"; after connect the same host reports "device".
    assertEquals("none", adb("status", "{host:'10.77.0.2'}").getString("state"));
    assertEquals("device", adb("connect", "{host:'10.77.0.2'}").getString("state"));
    assertEquals("device", adb("status", "{host:'10.77.0.2'}").getString("state"));
  }

  @Test
  public void foregroundGivesTheTvsFocusedApp() throws Exception {
    adb("connect", "{host:'10.77.0.2'}");
    assertEquals("com.example.tvplayer", adb("foreground", "{host:'10.77.0.2'}").getString("pkg"));
  }

  @Test
  public void screenshotGivesTheTvsScreenAsAPngDataUrl() throws Exception {
    adb("connect", "{host:'10.77.0.2'}");
    String data = adb("screenshot", "{host:'10.77.0.2'}").getString("data");
    assertTrue(data.startsWith("data:image/png;base64,"));
    // Only the part after the first comma is Base64; it must decode byte for byte to the TV's
    // screen.png.
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/tv/screen.png")),
        Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT));
  }

  @Test
  public void disconnectEndsTheLink() throws Exception {
    adb("connect", "{host:'10.77.0.2'}");
    assertEquals("disconnected", adb("disconnect", "{host:'10.77.0.2'}").getString("state"));
    assertEquals("none", adb("status", "{host:'10.77.0.2'}").getString("state"));
    // Once disconnected, commands that need a link reject with a message ending "not connected".
    assertTrue(rejection("foreground", "{host:'10.77.0.2'}").endsWith("not connected"));
  }

  @Test
  public void connectIsRejectedOffTheLanAndWhereNothingListens() {
    // Nothing listens on 5556, so the message starts with a fixed prefix followed by a detail that
    // can vary.
    assertTrue(rejection("connect", "{host:'10.77.0.2', port:5556}").startsWith("TV refused ADB — "));
    String offLan = "ADB only to TVs on your home Wi-Fi (LAN IP)";
    assertTrue(rejection("connect", "{host:'172.32.0.1'}").endsWith(offLan));
    assertTrue(rejection("connect", "{host:'203.0.113.5'}").endsWith(offLan));
  }

  @Test
  public void destroyingTheActivityClosesItsLinks() throws Exception {
    adb("connect", "{host:'10.77.0.2'}");
    // Destroy runs the plug-ins' handleOnDestroy, but the plug-in still answers afterwards, so
    // status can confirm the link is gone.
    app.destroy();
    assertEquals("none", adb("status", "{host:'10.77.0.2'}").getString("state"));
  }
}
