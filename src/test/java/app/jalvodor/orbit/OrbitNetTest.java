/*
 * Drives the OrbitNet plug-in through a fresh MainActivity per test and checks each method against
 * a LAN holding the phone and one TV at 10.77.0.2. Calls pass through Start.call, so resolved data
 * arrives as a JSObject and rejections as exception messages via rejection. Covered are the
 * key-value store, local address and subnet prefix, host discovery by scan and probe, neighbor
 * table lookup, HTTPS requests and Wake-on-LAN. Host lists are normalised by hosts so result order
 * never affects an assertion.
 */
package app.jalvodor.orbit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Runs inside stubs/lan: this is the phone, 10.77.0.2 the TV.
@RunWith(RobolectricTestRunner.class)
public class OrbitNetTest {
  private ActivityController<MainActivity> app;

  @Before
  public void start() { app = Robolectric.buildActivity(MainActivity.class).setup(); }

  @After
  public void stop() { app.destroy(); }

  private JSObject net(String method, String options) throws Exception {
    return Start.call(app.get(), "OrbitNet", method, options);
  }

  private String rejection(String method, String options) {
    try { return "resolved " + net(method, options); } catch (Exception e) { return e.getMessage(); }
  }

  // "ip:port,port" for each host found, ports in order.
  private static String hosts(JSObject r) throws Exception {
    JSONArray hs = r.getJSONArray("hosts");
    TreeSet<String> out = new TreeSet<>();
    for (int i = 0; i < hs.length(); i++) {
      TreeSet<Integer> ports = new TreeSet<>();
      JSONArray ps = hs.getJSONObject(i).getJSONArray("ports");
      for (int j = 0; j < ps.length(); j++) ports.add(ps.getInt(j));
      out.add(hs.getJSONObject(i).getString("ip") + ":" + ports);
    }
    return out.toString();
  }

  @Test
  public void kvGetGivesWhatKvSetStored() throws Exception {
    net("kvSet", "{k:'tv', v:'10.77.0.2'}");
    assertEquals("10.77.0.2", net("kvGet", "{k:'tv'}").getString("v"));
    // A key never set resolves with no v field rather than rejecting.
    assertFalse(net("kvGet", "{k:'never'}").has("v"));
  }

  @Test
  public void localIpGivesTheWifiPrefixAndSkipsTheMobileLink() throws Exception {
    JSObject r = net("localIp", "{}");
    assertEquals("10.77.0.1", r.getString("ip"));
    // The prefix is the first three octets of the Wi-Fi address; the mobile link adds no entry.
    assertEquals("[\"10.77.0\"]", r.getJSONArray("prefixes").toString());
  }

  @Test
  public void scanOfThePhonesSubnetFindsOnlyTheTv() throws Exception {
    // With no options the scan covers the phone's own subnet, where only the TV answers, on 8009
    // and 8060.
    assertEquals("[10.77.0.2:[8009, 8060]]", hosts(net("scan", "{}")));
  }

  @Test
  public void probeGivesOnlyTheLanHostThatAnswers() throws Exception {
    assertEquals("[10.77.0.2:[8009, 8060]]",
        hosts(net("probe", "{ips:['10.77.0.2', '10.77.0.9', '203.0.113.5'], timeout:500}")));
  }

  @Test
  public void arpMacAndNeighborsReadTheTvAfterAProbe() throws Exception {
    // The probe runs first so the TV has an entry in the neighbor table before it is read.
    net("probe", "{ips:['10.77.0.2'], timeout:500}");
    assertEquals("02:0a:77:00:00:02", net("arpMac", "{ip:'10.77.0.2'}").getString("mac"));
    // An address with no table entry resolves to an empty object, with no mac key.
    assertEquals("{}", net("arpMac", "{ip:'10.77.0.3'}").toString());
    JSObject r = net("neighbors", "{}");
    assertTrue(r.getBoolean("readable"));
    assertTrue(r.getJSONArray("neighbors").toString().contains("{\"ip\":\"10.77.0.2\",\"mac\":\"02:0a:77:00:00:02\"}"));
  }

  @Test
  public void requestSendsMethodHeadersAndBodyOverSelfSignedHttps() throws Exception {
    // The TV's server on 1926 echoes the request as JSON with method, path, headers and body, over
    // a self-signed certificate.
    JSObject r = net("request", "{url:'https://10.77.0.2:1926/key', method:'POST', headers:{'X-Auth':'k1'}, body:'{\"key\":\"Home\"}'}");
    assertEquals(200, r.getInt("status"));
    JSONObject got = new JSONObject(r.getString("text"));
    assertEquals("POST", got.getString("method"));
    assertEquals("/key", got.getString("path"));
    assertEquals("k1", got.getJSONObject("headers").getString("X-Auth"));
    assertEquals("{\"key\":\"Home\"}", got.getString("body"));
    // Leaving out method sends GET.
    r = net("request", "{url:'https://10.77.0.2:1926/'}");
    assertEquals("GET", new JSONObject(r.getString("text")).getString("method"));
  }

  @Test
  public void requestReadsTheErrorStreamAndRefusesHostsOffTheLan() throws Exception {
    JSObject r = net("request", "{url:'https://10.77.0.2:1926/key', method:'DELETE'}");
    // A 501 still resolves, with its body read from the error stream instead of rejecting.
    assertEquals(501, r.getInt("status"));
    assertTrue(r.getString("text").contains("Unsupported method ('DELETE')"));
    assertEquals("LAN only", rejection("request", "{url:'https://example.com/'}"));
  }

  @Test
  public void wolSendsTheMagicPacketAndRejectsABadMac() throws Exception {
    // The socket is bound before wol is called so the packet is not missed, and the 5 s timeout
    // makes a missing packet fail instead of hanging.
    try (DatagramSocket s = new DatagramSocket(9)) {
      s.setSoTimeout(5000);
      net("wol", "{mac:'02:0a:77:00:00:02', ip:'10.77.0.2'}");
      DatagramPacket p = new DatagramPacket(new byte[200], 200);
      s.receive(p);
      byte[] want = new byte[102];
      Arrays.fill(want, 0, 6, (byte) 0xFF);
      // The magic packet is six 0xFF bytes then the MAC sixteen times, 102 bytes; e.g. index 6
      // gives 2, index 11 gives 2 and index 12 starts the MAC again.
      for (int i = 6; i < 102; i++) want[i] = new byte[]{2, 0x0a, 0x77, 0, 0, 2}[(i - 6) % 6];
      assertArrayEquals(want, Arrays.copyOf(p.getData(), p.getLength()));
    }
    // A MAC of only three groups rejects with "bad MAC".
    assertEquals("bad MAC", rejection("wol", "{mac:'02:0a:77', ip:'10.77.0.2'}"));
  }
}
