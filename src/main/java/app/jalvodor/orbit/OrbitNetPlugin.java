/*
 * Native LAN helpers for the web layer. They find this phone's private subnets, sweep or probe
 * them for a fixed set of TV ports, send Wake-on-LAN, read the neighbor table, store small
 * strings, and make HTTPS requests to LAN hosts. lan is the shared private-IPv4 prefix test used
 * by prefixes, wol, probe and request, and by the ADB plugin's host check. prefixes feeds localIp
 * and is the fallback subnet list for scan. scan, wol, probe and request resolve from a new thread
 * per call; the other methods answer on the calling thread.
 */
package app.jalvodor.orbit;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@CapacitorPlugin(name = "OrbitNet")
public class OrbitNetPlugin extends Plugin {
  static boolean lan(String h) { return h.matches("^(10\\.|192\\.168\\.|172\\.(1[6-9]|2\\d|3[01])\\.).*"); }

  // Private /24 prefixes of this phone: Wi-Fi/Ethernet links first, then other links.
  static List<String> prefixes() throws Exception {
    ArrayList<String> wifi = new ArrayList<>(), other = new ArrayList<>();
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      if (!ni.isUp() || ni.isLoopback()) continue;
      String n = ni.getName().toLowerCase();
      // Names are lowercased first, so WLAN0 and wlan0 both count as Wi-Fi.
      boolean isWifi = n.startsWith("wlan") || n.startsWith("swlan") || n.startsWith("eth") || n.contains("wifi");
      // Mobile, tunnel and virtual links are skipped unless they look like Wi-Fi.
      boolean bad = n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("tun") ||
                    n.startsWith("ppp") || n.startsWith("dummy") || n.startsWith("p2p");
      for (InetAddress a : Collections.list(ni.getInetAddresses())) {
        String h = a.getHostAddress();
        if (!(a instanceof Inet4Address) || !lan(h)) continue;
        String p = h.substring(0, h.lastIndexOf('.'));
        // Wi-Fi-named links always go to the first list; other links go to the second unless their
        // names mark them as bad.
        if (isWifi) { if (!wifi.contains(p)) wifi.add(p); }
        else if (!bad && !other.contains(p)) other.add(p);
      }
    }
    // Appending keeps Wi-Fi prefixes first, so callers taking index 0 get the Wi-Fi subnet when
    // there is one.
    wifi.addAll(other);
    return wifi;
  }

  // Our address guess and the subnet(s) to search for TVs, Wi-Fi subnet first.
  @PluginMethod
  public void localIp(PluginCall call) {
    try {
      List<String> p = prefixes();
      JSObject r = new JSObject();
      if (!p.isEmpty()) r.put("ip", p.get(0) + ".1");  // first guess
      r.put("prefixes", new JSArray(p));
      call.resolve(r);
    } catch (Exception e) { call.reject(e.toString()); }
  }

  // Probes the TV ports on hosts 1-254 of each subnet. Pass 0 uses a short
  // connect timeout; pass 1 retries the hosts not yet found with a longer one.
  @PluginMethod
  public void scan(PluginCall call) {
    new Thread(() -> {
      try {
        List<String> pre = new ArrayList<>();
        JSArray in = call.getArray("prefixes");
        // Prefixes passed from JS are used as given. Only when none are passed does it read the
        // phone's own, and if that is empty too it falls back to two common home subnets.
        if (in != null) for (int i = 0; i < in.length(); i++) pre.add(in.getString(i));
        if (pre.isEmpty()) pre = prefixes();
        if (pre.isEmpty()) { pre.add("192.168.1"); pre.add("192.168.0"); }
        int[] ports = {8060, 8009, 8080, 55442, 40317};
        // Uses a concurrent map and key sets because many probe threads can add ports for the same
        // host at once.
        Map<String, Set<Integer>> hit = new ConcurrentHashMap<>();
        ExecutorService ex = Executors.newFixedThreadPool(96);
        for (int pass = 0; pass < 2; pass++) {
          // Timing example: one prefix is 254 hosts times 5 ports, 1270 connects. On 96 threads
          // that is about 14 rounds, so a subnet where nothing answers costs roughly 10 s in pass
          // 0 and 28 s in pass 1.
          final int to = (pass == 0) ? 700 : 2000;
          List<Future<?>> fs = new ArrayList<>();
          for (String p : pre) for (int i = 1; i < 255; i++) {
            final String ip = p + "." + i;
            // A host that answered on any port in pass 0 is skipped entirely in pass 1, so its
            // other ports are not retried.
            if (pass == 1 && hit.containsKey(ip)) continue;  // device already found
            for (int port : ports) {
              fs.add(ex.submit(() -> {
                // A completed TCP connect counts as a hit; refusals and timeouts are swallowed and
                // leave no entry.
                try (Socket so = new Socket()) {
                  so.connect(new InetSocketAddress(ip, port), to);
                  hit.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet()).add(port);
                } catch (Exception e) { }
              }));
            }
          }
          // Waiting on every future keeps the passes in order, so pass 1 sees all of pass 0's
          // hits, and results are read only after all probes finish.
          for (Future<?> f : fs) { try { f.get(); } catch (Exception ignore) {} }
        }
        ex.shutdown();
        JSArray out = new JSArray();
        // A host appears only if at least one port answered; the order follows the map, not the
        // address.
        for (Map.Entry<String, Set<Integer>> e : hit.entrySet()) {
          JSObject o = new JSObject();
          o.put("ip", e.getKey());
          o.put("ports", new JSArray(e.getValue()));
          out.put(o);
        }
        JSObject r = new JSObject();
        r.put("hosts", out);
        // Echoes the prefixes actually searched, including any fallback.
        r.put("prefixes", new JSArray(pre));
        call.resolve(r);
      } catch (Exception e) { call.reject(e.toString()); }
    }).start();
  }

  // Sends a Wake-on-LAN magic packet to a MAC: to 255.255.255.255 and, for a LAN
  // IP, to its /24 broadcast and the IP itself, on UDP 9 and 7, in three waves.
  @PluginMethod
  public void wol(PluginCall call) {
    new Thread(() -> {
      try {
        // Every non-hex character is stripped, so AA:BB:CC:DD:EE:FF and AA-BB-CC-DD-EE-FF both
        // become 12 hex digits; any other length is rejected.
        String mac = call.getString("mac", "").replaceAll("[^0-9A-Fa-f]", "");
        String ip = call.getString("ip", "");
        if (mac.length() != 12) { call.reject("bad MAC"); return; }
        byte[] m = new byte[6];
        for (int i = 0; i < 6; i++) m[i] = (byte) Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
        // Magic packet layout: 6 bytes of 0xFF, then the 6-byte MAC repeated 16 times, 6 + 16 × 6
        // = 102 bytes.
        byte[] pk = new byte[102];
        for (int i = 0; i < 6; i++) pk[i] = (byte) 0xFF;
        for (int i = 6; i < 102; i++) pk[i] = m[(i - 6) % 6];

        List<String> targets = new ArrayList<>();
        targets.add("255.255.255.255");
        if (lan(ip)) {                                 // the TV's own /24 broadcast + its direct IP
          targets.add(ip.substring(0, ip.lastIndexOf('.')) + ".255");
          targets.add(ip);
        }
        try (DatagramSocket ds = new DatagramSocket()) {
          // Needed so the socket may send to broadcast addresses.
          ds.setBroadcast(true);
          for (int rep = 0; rep < 3; rep++) {          // 3 staggered waves
            for (String t : targets) {
              for (int port : new int[]{9, 7}) {       // a TV honors either; send both
                // At most 3 waves × 3 targets × 2 ports = 18 sends. A failed send is skipped so
                // the rest still go out.
                try { ds.send(new DatagramPacket(pk, pk.length, InetAddress.getByName(t), port)); }
                catch (Exception ignore) {}
              }
            }
            // The pause also follows the last wave, so the call resolves at least about 450 ms
            // after starting.
            Thread.sleep(150);
          }
        }
        call.resolve(new JSObject());
      } catch (Exception e) { call.reject(e.toString()); }
    }).start();
  }

  // The MAC the kernel has learned for one IP, from /proc/net/arp or `ip neigh`.
  // Returns {} when unknown.
  @PluginMethod
  public void arpMac(PluginCall call) {
    String ip = call.getString("ip", "");
    String mac = null;
    try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/arp"))) {
      for (String l; (l = r.readLine()) != null;) {
        // Field 0 is the IP and field 3 the hardware address. The header line and all-zero
        // addresses fail the checks, and if the IP appears more than once the last valid line
        // wins.
        String[] f = l.trim().split("\\s+");
        if (f.length > 3 && f[0].equals(ip) && f[3].matches("..(:..){5}") && !f[3].equals("00:00:00:00:00:00")) mac = f[3];
      }
    } catch (Exception ignore) {}
    if (mac == null) {
      // Fallback when /proc/net/arp gave nothing: the neighbor table via the `ip` tool.
      try {
        // The IP is passed as its own argument with no shell involved; only lines with an lladdr
        // field yield a MAC, the last one winning.
        Process p = Runtime.getRuntime().exec(new String[]{"ip", "neigh", "show", ip});
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
          for (String l; (l = r.readLine()) != null;) {
            Matcher mm = Pattern.compile("lladdr (..(:..){5})").matcher(l);
            if (mm.find()) mac = mm.group(1);
          }
        }
      } catch (Exception ignore) {}
    }
    JSObject o = new JSObject();
    if (mac != null) o.put("mac", mac);
    call.resolve(o);
  }

  // Quick probe of the given LAN IPs (no subnet sweep): which TV ports answer.
  // Two tries per port.
  @PluginMethod
  public void probe(PluginCall call) {
    new Thread(() -> {
      try {
        JSArray in = call.getArray("ips");
        // Default is 3500 ms per attempt; with two attempts, a port that never answers takes about
        // 7 s.
        int to = call.getInt("timeout", 3500);
        int[] ports = {8060, 8009, 8080, 55442, 40317};
        Map<String, Set<Integer>> hit = new ConcurrentHashMap<>();
        ExecutorService ex = Executors.newFixedThreadPool(32);
        List<Future<?>> fs = new ArrayList<>();
        for (int i = 0; in != null && i < in.length(); i++) {
          String ip = in.getString(i);
          // Non-LAN entries are skipped silently and never appear in the result.
          if (!lan(ip)) continue;
          for (int port : ports) fs.add(ex.submit(() -> {
            // Returns after the first successful connect, so the second try happens only after a
            // failure.
            for (int t = 0; t < 2; t++) {
              try (Socket so = new Socket()) { so.connect(new InetSocketAddress(ip, port), to);
                hit.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet()).add(port); return; }
              catch (Exception e) { }
            }
          }));
        }
        for (Future<?> f : fs) { try { f.get(); } catch (Exception ignore) {} }
        ex.shutdown();
        JSArray out = new JSArray();
        for (Map.Entry<String, Set<Integer>> e : hit.entrySet()) {
          JSObject o = new JSObject();
          o.put("ip", e.getKey());
          o.put("ports", new JSArray(e.getValue()));
          out.put(o);
        }
        JSObject r = new JSObject();
        r.put("hosts", out);
        call.resolve(r);
      } catch (Exception e) { call.reject(e.toString()); }
    }).start();
  }

  // The ARP/neighbor table as {ip,mac} pairs. Returns `readable:false` when no
  // entries could be read, so the caller can fall back.
  @PluginMethod
  public void neighbors(PluginCall call) {
    JSArray out = new JSArray();
    boolean ok = false;
    try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/arp"))) {
      // ok becomes true as soon as the file opens, even with no entries; the final readable flag
      // also needs at least one entry.
      ok = true;
      for (String l; (l = r.readLine()) != null;) {
        String[] f = l.trim().split("\\s+");
        if (f.length > 3 && f[3].matches("..(:..){5}") && !f[3].equals("00:00:00:00:00:00")) {
          JSObject o = new JSObject(); o.put("ip", f[0]); o.put("mac", f[3]); out.put(o);
        }
      }
    } catch (Exception ignore) {}
    // The fallback runs only when the file produced no entries.
    if (out.length() == 0) {
      // Fallback: the `ip neigh` table.
      try {
        Process p = Runtime.getRuntime().exec(new String[]{"ip", "neigh"});
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
          for (String l; (l = r.readLine()) != null;) {
            // A line counts only with an IPv4 first field and an lladdr MAC, so IPv6 lines and
            // entries without lladdr are skipped.
            Matcher mm = Pattern.compile("^(\\d+\\.\\d+\\.\\d+\\.\\d+) .*lladdr (..(:..){5})").matcher(l);
            if (mm.find()) { ok = true; JSObject o = new JSObject(); o.put("ip", mm.group(1)); o.put("mac", mm.group(2)); out.put(o); }
          }
        }
      } catch (Exception ignore) {}
    }
    JSObject o = new JSObject(); o.put("neighbors", out); o.put("readable", ok && out.length() > 0); call.resolve(o);
  }

  // Persist small values in SharedPreferences, outside localStorage.
  @PluginMethod
  public void kvSet(PluginCall call) {
    // Shares one private preferences file named orbit with kvGet. apply writes to disk in the
    // background, but kvGet sees the new value at once.
    getContext().getSharedPreferences("orbit", Context.MODE_PRIVATE).edit()
      .putString(call.getString("k"), call.getString("v")).apply();
    call.resolve();
  }

  @PluginMethod
  public void kvGet(PluginCall call) {
    JSObject o = new JSObject();
    // A key that was never set resolves with v null.
    o.put("v", getContext().getSharedPreferences("orbit", Context.MODE_PRIVATE).getString(call.getString("k"), null));
    call.resolve(o);
  }

  // LAN-only HTTPS that accepts self-signed certificates, which many TVs use for
  // their local control APIs and which the webview's fetch rejects.
  @PluginMethod
  public void request(PluginCall call) {
    new Thread(() -> {
      try {
        URL u = new URL(call.getString("url"));
        if (!lan(u.getHost())) { call.reject("LAN only"); return; }
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{ new X509TrustManager() {
          @Override
          public void checkClientTrusted(X509Certificate[] c, String a) {}
          @Override
          public void checkServerTrusted(X509Certificate[] c, String a) {}
          @Override
          public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        c.setSSLSocketFactory(ctx.getSocketFactory());
        // The hostname check passes only when the host name itself has a private IPv4 prefix.
        c.setHostnameVerifier((h, s) -> lan(h));
        // The same timeout, default 4000 ms, applies to connecting and to each read.
        int t = call.getInt("timeout", 4000); c.setConnectTimeout(t); c.setReadTimeout(t);
        c.setRequestMethod(call.getString("method", "GET"));
        JSObject hs = call.getObject("headers", new JSObject());
        Iterator<String> it = hs.keys();
        while (it.hasNext()) { String k = it.next(); c.setRequestProperty(k, hs.getString(k)); }
        String body = call.getString("body", "");
        // An empty POST still opens the output stream and sends a zero-length body; other methods
        // send a body only when one is given.
        if (!body.isEmpty() || "POST".equals(c.getRequestMethod())) {
          c.setDoOutput(true);
          try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        int st = c.getResponseCode();
        // Status 400 and above reads the error stream, which can be null, leaving text empty.
        InputStream in = st >= 400 ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb = new StringBuilder();
        if (in != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
          char[] b = new char[4096];
          // Reads 4096 chars at a time until end of stream, decoding as UTF-8 whatever charset the
          // response declares.
          for (int n; (n = r.read(b)) != -1;) sb.append(b, 0, n);
        }
        // Error statuses still resolve; the caller must check status itself.
        JSObject ret = new JSObject(); ret.put("status", st); ret.put("text", sb.toString());
        call.resolve(ret);
      } catch (Exception e) { call.reject(e.toString()); }
    }).start();
  }
}
