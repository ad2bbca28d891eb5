#!/usr/bin/env python3
# Stand-in for a TV on the LAN (a device is not rebuilt): open TCP ports 8060 and 8009, an HTTPS
# control API on 1926 that answers with the request it got, a Wake-on-LAN listener on UDP 9 and 7
# that prints each magic packet's MAC, and an ADB device on 5555 whose shell runs `sh -c` with
# this folder's bin/ (dumpsys, screencap) first on PATH.
import http.server, json, os, socket, ssl, struct, subprocess, tempfile, threading

HERE = os.path.dirname(os.path.abspath(__file__))
ENV = dict(os.environ, PATH=HERE + "/bin:" + os.environ["PATH"])
CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = 0x4E584E43, 0x48545541, 0x4E45504F, 0x59414B4F, 0x45534C43, 0x45545257


def start(f, *a):
    threading.Thread(target=f, args=a, daemon=True).start()


def serve(s, handle):
    while True:
        c, _ = s.accept()
        start(handle, c)


class Api(http.server.BaseHTTPRequestHandler):
    def echo(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        out = json.dumps({"method": self.command, "path": self.path, "headers": dict(self.headers), "body": body}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = echo


def wake(s):
    while True:
        d = s.recv(2048)
        if len(d) == 102 and d[:6] == b"\xff" * 6:
            print("wake " + d[6:12].hex(":"), flush=True)


def adb(c):
    def send(cmd, a0, a1, data=b""):
        c.sendall(struct.pack("<6I", cmd, a0, a1, len(data), sum(data), cmd ^ 0xFFFFFFFF) + data)

    def packet(kind, data):  # shell v2
        return bytes([kind]) + struct.pack("<I", len(data)) + data

    f, ids = c.makefile("rb"), 0
    with c:
        while len(h := f.read(24)) == 24:
            cmd, a0, a1, n = struct.unpack("<4I", h[:16])
            data = f.read(n)
            if cmd == CNXN or cmd == AUTH and a0 == 2:  # a signature from a key it does not know
                send(AUTH, 1, 0, os.urandom(20))
            elif cmd == AUTH and a0 == 3:  # the public key, as when the user presses Allow
                send(CNXN, 0x01000000, 4096, b"device::features=shell_v2")
            elif cmd == OPEN:
                ids += 1
                dest = data.rstrip(b"\0").decode()
                p = subprocess.run(["sh", "-c", dest.partition(":")[2]], capture_output=True, env=ENV)
                out = p.stdout
                if dest.startswith("shell,v2,"):
                    out = packet(1, p.stdout) + packet(2, p.stderr) + packet(3, bytes([p.returncode & 255]))
                send(OKAY, ids, a0)
                for i in range(0, len(out), 4096):
                    send(WRTE, ids, a0, out[i:i + 4096])
                send(CLSE, ids, a0)


key = tempfile.mkdtemp() + "/tv.pem"
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=tv", "-days", "2",
                "-keyout", key, "-out", key], check=True, capture_output=True)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(key)
api = http.server.ThreadingHTTPServer(("", 1926), Api)
api.socket = tls.wrap_socket(api.socket, server_side=True)
start(api.serve_forever)
for port in 9, 7:
    u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    u.bind(("", port))
    start(wake, u)
start(serve, socket.create_server(("", 5555)), adb)
start(serve, socket.create_server(("", 8009)), socket.socket.close)
serve(socket.create_server(("", 8060)), socket.socket.close)  # bound last: the LAN waits for it
