#!/usr/bin/env python3
"""Stand-in for the outside servers that MelsaVel reaches (see README): one HTTP server on this
machine. The test harness and the start route every https address of the app to it as
http://127.0.0.1:PORT/<host><path>, so the first path segment names the host that was asked.
Usage: python3 stubs/server.py PORT   (prints "ready" once it listens)."""
import sys, os, urllib.parse
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))


def route(host, method, path, query, headers, body):
    """Returns (status, {header: value}, bytes) for one request to https://host/path?query."""
    if host == "catalog.example" and path.startswith("/api/recognition/"):
        import recognition
        return recognition.handle(method, path, query, headers, body)
    import catalog
    return catalog.handle(host, method, path, query, headers)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self):
        parts = urllib.parse.urlsplit(self.path)
        host, _, rest = parts.path.lstrip("/").partition("/")
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        try:
            status, headers, data = route(host, self.command, "/" + rest,
                                          dict(urllib.parse.parse_qsl(parts.query)), self.headers, body)
        except Exception as error:  # a fault in a stub shows as a server error, as it would
            status, headers, data = 500, {"Content-Type": "text/plain"}, repr(error).encode()
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = _serve

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    import catalog  # reads the data and makes the Commons file before the server says that it is ready
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("ready", flush=True)
    server.serve_forever()
