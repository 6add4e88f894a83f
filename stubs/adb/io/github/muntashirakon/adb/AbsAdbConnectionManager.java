// A stand-in replacement for the outside ADB client library (io.github.muntashirakon.adb), written
// from its caller (WirelessIdentity.pair). Pairing's SPAKE2 would outgrow that caller, so pair() is a
// plain exchange over TLS on the pairing port: the app presents its certificate, sends its name and
// the typed code, and the device answers 1 when the code equals its own (it then trusts that
// certificate) or 0 when it does not.
package io.github.muntashirakon.adb;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import javax.net.ssl.SSLSocket;

public abstract class AbsAdbConnectionManager {
    private SSLSocket pairing;

    protected abstract PrivateKey getPrivateKey();
    protected abstract Certificate getCertificate();
    protected abstract String getDeviceName();

    /** Returns true once the device has accepted the code; false when it refused it. */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        disconnect();
        SSLSocket socket = (SSLSocket) AdbConnection.tlsContext(getPrivateKey(), getCertificate()).getSocketFactory().createSocket();
        pairing = socket;
        socket.connect(new InetSocketAddress(host, port), 20_000);
        socket.setSoTimeout(20_000);
        socket.startHandshake();
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        output.writeUTF(getDeviceName());
        output.writeUTF(pairingCode);
        output.flush();
        int answer = socket.getInputStream().read();
        if (answer < 0) throw new IOException("Pairing answer lost");
        return answer == 1;
    }

    public void disconnect() throws IOException {
        SSLSocket socket = pairing;
        pairing = null;
        if (socket != null) socket.close();
    }
}
