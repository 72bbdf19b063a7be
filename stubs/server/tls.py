# TLS side of the replacement server: the key pair and trust store a run uses (made with the JDK's keytool), and the
# CONNECT tunnel through which the hosts the app names itself (news, video lists, crash logs, the forgotten-password
# page) reach this server.
# Build step: python3 stubs/server/tls.py DIR  (makes DIR/server-key.pem, server-cert.pem, truststore.p12 if missing)
import os
import shutil
import ssl
import subprocess
import sys

# The host names the app's code names itself; the certificate covers them and the tunnel serves only them.
HOSTS = ("api.rkd.refinitiv.com", "www.kaltura.com", "in.appcenter.ms", "portal.example")
PASSWORD = "replacement"  # of the local key store and trust store; nothing outside the run uses them
KEY, CERT, TRUST, MADE_FOR = "server-key.pem", "server-cert.pem", "truststore.p12", "hosts.txt"
HERE = os.path.dirname(os.path.abspath(__file__))


def default_dir():
    """REPLACEMENT_SERVER_TLS (the run sets it to its build folder's tls/), else target/tls of the project."""
    return os.environ.get("REPLACEMENT_SERVER_TLS") or os.path.join(HERE, "..", "..", "target", "tls")


def _tool(name):
    home = os.environ.get("JAVA_HOME")
    if home and os.path.exists(os.path.join(home, "bin", name)):
        return os.path.join(home, "bin", name)
    found = shutil.which(name)
    if found is None:
        raise RuntimeError("%s (from a JDK) is needed to make the TLS key pair" % name)
    return found


def ensure(directory):
    """Makes a self-signed certificate for HOSTS, its key as PEM and a trust store holding only that certificate (again
    when the pair there was made for other hosts)."""
    directory = os.path.abspath(directory)
    made_for = os.path.join(directory, MADE_FOR)
    if all(os.path.exists(os.path.join(directory, f)) for f in (KEY, CERT, TRUST, MADE_FOR)):
        with open(made_for) as f:
            if f.read().split() == list(HOSTS):
                return directory
    os.makedirs(directory, exist_ok=True)
    store = os.path.join(directory, "server.p12")
    for f in (store, os.path.join(directory, TRUST)):
        if os.path.exists(f):
            os.remove(f)
    keytool = _tool("keytool")

    def run(*args):
        subprocess.run(args, check=True, stdout=subprocess.DEVNULL)
    run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=Replacement server", "-ext", "SAN=" + ",".join("dns:" + h for h in HOSTS),
        "-ext", "EKU=serverAuth", "-keystore", store, "-storetype", "PKCS12", "-storepass", PASSWORD,
        "-keypass", PASSWORD)
    run(_tool("java"), "--source", "17", os.path.join(HERE, "PemExport.jsrc"), store, PASSWORD, "server",
        os.path.join(directory, KEY), os.path.join(directory, CERT))
    run(keytool, "-importcert", "-noprompt", "-alias", "replacement-server", "-file", os.path.join(directory, CERT),
        "-keystore", os.path.join(directory, TRUST), "-storetype", "PKCS12", "-storepass", PASSWORD)
    os.remove(store)
    with open(made_for, "w") as f:
        f.write("\n".join(HOSTS) + "\n")
    return directory


def context(directory):
    """The server-side TLS context, or None (with a note) when no key pair can be had."""
    try:
        directory = ensure(directory)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(os.path.join(directory, CERT), os.path.join(directory, KEY))
        return ctx
    except (OSError, RuntimeError, subprocess.CalledProcessError, ssl.SSLError) as e:
        print("No TLS for %s: %s" % (", ".join(HOSTS), e), flush=True)
        return None


def tunnel(handler, handler_class):
    """CONNECT host:443 for one of HOSTS: answers 200, ends TLS here and serves the requests inside as any other."""
    host, _, port = handler.path.rpartition(":")
    ctx = getattr(handler.server, "tls", None)
    handler.close_connection = True
    if host.lower() not in HOSTS or port != "443":
        handler.send_error(403, "This server tunnels only to %s" % ", ".join(HOSTS))
        return
    if ctx is None:
        handler.send_error(502, "TLS is not set up on this server")
        return
    handler.send_response(200, "Connection established")
    handler.end_headers()
    handler.wfile.flush()
    try:
        conn = ctx.wrap_socket(handler.connection, server_side=True)
    except (OSError, ssl.SSLError) as e:
        if handler.server.verbose:
            sys.stderr.write("TLS handshake for %s failed: %s\n" % (host, e))
        return
    try:
        handler_class(conn, handler.client_address, handler.server)
    except OSError:
        pass
    finally:
        conn.close()


if __name__ == "__main__":
    print(ensure(sys.argv[1] if len(sys.argv) > 1 else default_dir()))
