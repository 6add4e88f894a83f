// A stand-in replacement for the outside ADB client library (io.github.muntashirakon.adb), which no
// registry here serves. Written from its callers in this app (AdbTransport, WirelessIdentity): only
// the members they use. It speaks the ADB transport protocol over TCP: 24-byte little-endian headers
// (command, arg0, arg1, data length, data checksum, command ^ 0xffffffff), CNXN, the STLS upgrade to
// TLS with the app's key and certificate, and streams (OPEN, OKAY, WRTE, CLSE).
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.DestroyFailedException;

public class AdbConnection implements Closeable {
    static final int CNXN = 0x4e584e43, STLS = 0x534c5453, AUTH = 0x48545541, OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000, MAX_DATA = 256 * 1024;

    private final String host;
    private final int port;
    private final String banner;
    private final PrivateKey key;
    private final Certificate certificate;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private Socket socket;
    private DataInputStream input;
    private OutputStream output;
    private volatile boolean established, tls, closed;
    private boolean destroyKeyOnClose = true, requireTls;
    private int nextId = 1;
    int maxData = MAX_DATA;

    private AdbConnection(Builder builder) {
        host = builder.host;
        port = builder.port;
        banner = "host::features=shell_v2,cmd;api=" + builder.api + ";name=" + builder.deviceName;
        key = builder.key;
        certificate = builder.certificate;
    }

    public static class Builder {
        private final String host;
        private final int port;
        private int api;
        private String deviceName = "";
        private PrivateKey key;
        private Certificate certificate;

        public Builder(String host, int port) { this.host = host; this.port = port; }
        public Builder setApi(int api) { this.api = api; return this; }
        public Builder setDeviceName(String name) { deviceName = name; return this; }
        public Builder setPrivateKey(PrivateKey key) { this.key = key; return this; }
        public Builder setCertificate(Certificate certificate) { this.certificate = certificate; return this; }
        public AdbConnection build() { return new AdbConnection(this); }
    }

    public void setDestroyKeyOnClose(boolean destroy) { destroyKeyOnClose = destroy; }
    public void setRequireTls(boolean require) { requireTls = require; }
    public boolean isConnected() { return socket != null && socket.isConnected() && !closed; }
    public boolean isConnectionEstablished() { return established && !closed; }
    public boolean isTlsConnection() { return tls && !closed; }

    /**
     * Sends CNXN and takes the device's STLS offer (TLS with the app's certificate as client
     * certificate), then waits for the device's CNXN. Returns false when TLS is required but the
     * device answers in plain text, or when it asks for the legacy AUTH and throwOnUnauthorised is off.
     */
    public boolean connect(long timeout, TimeUnit unit, boolean throwOnUnauthorised) throws IOException {
        if (isConnectionEstablished()) return true;
        int millis = (int) Math.max(1, Math.min(Integer.MAX_VALUE, unit.toMillis(timeout)));
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), millis);
            socket.setSoTimeout(millis);
            socket.setTcpNoDelay(true);
            useStreams(socket.getInputStream(), socket.getOutputStream());
            send(CNXN, VERSION, MAX_DATA, banner.getBytes(StandardCharsets.UTF_8));
            Message reply = Message.read(input);
            if (reply.command == STLS) {
                send(STLS, STLS_VERSION, 0, null);
                SSLSocket secure = (SSLSocket) tlsContext(key, certificate).getSocketFactory().createSocket(socket, host, port, true);
                secure.setUseClientMode(true);
                secure.startHandshake();
                socket = secure;
                tls = true;
                useStreams(secure.getInputStream(), secure.getOutputStream());
                reply = Message.read(input);
            }
            // The library answers AUTH by signing the token and then offering its public key; this
            // stub does neither, so such a device fails to connect.
            if (reply.command == AUTH && throwOnUnauthorised) throw new IOException("Device asks for legacy authorisation");
            if (reply.command != CNXN || (requireTls && !tls)) {
                close();
                return false;
            }
            maxData = Math.max(4096, Math.min(MAX_DATA, reply.arg1));
            socket.setSoTimeout(0);
            established = true;
            Thread reader = new Thread(this::readLoop, "adb-reader");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException error) {
            close();
            throw error instanceof IOException ? (IOException) error : new IOException(error);
        }
    }

    private void useStreams(InputStream in, OutputStream out) {
        input = new DataInputStream(in);
        output = out;
    }

    /** Opens a stream to a destination such as "shell,v2,raw:'id' '-u'"; the device may refuse it. */
    public AdbStream open(String destination) throws IOException, InterruptedException {
        if (!isConnectionEstablished()) throw new IOException("Not connected");
        int id;
        synchronized (this) { id = nextId++; }
        AdbStream stream = new AdbStream(this, id);
        streams.put(id, stream);
        send(OPEN, id, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
        stream.awaitOpen();
        return stream;
    }

    void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        byte[] bytes = Message.encode(command, arg0, arg1, data);
        synchronized (this) {
            if (closed || output == null) throw new IOException("Connection closed");
            output.write(bytes);
            output.flush();
        }
    }

    void forget(int id) { streams.remove(id); }

    // Routes the device's messages to streams by local id; a read error ends the whole connection.
    private void readLoop() {
        try {
            while (!closed) {
                Message message = Message.read(input);
                AdbStream stream = streams.get(message.arg1);
                if (stream == null) continue;
                if (message.command == OKAY) stream.okay(message.arg0);
                else if (message.command == WRTE) {
                    stream.received(message.data);
                    send(OKAY, message.arg1, message.arg0, null);
                } else if (message.command == CLSE) stream.remoteClosed();
            }
        } catch (IOException ignored) {
        } finally {
            close();
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        established = false;
        streams.values().forEach(AdbStream::remoteClosed);
        streams.clear();
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        if (destroyKeyOnClose && key != null) try { key.destroy(); } catch (DestroyFailedException ignored) { }
    }

    /**
     * TLS with the app's key and certificate as client certificate. The device's self-signed
     * certificate is not checked here: a device is trusted through pairing and its recorded serial.
     */
    static SSLContext tlsContext(PrivateKey key, Certificate certificate) throws GeneralSecurityException {
        X509Certificate[] chain = { (X509Certificate) certificate };
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            @Override public String chooseClientAlias(String[] types, java.security.Principal[] issuers, Socket socket) { return "adb"; }
            @Override public String chooseEngineClientAlias(String[] types, java.security.Principal[] issuers, SSLEngine engine) { return "adb"; }
            @Override public String[] getClientAliases(String type, java.security.Principal[] issuers) { return new String[] { "adb" }; }
            @Override public String chooseServerAlias(String type, java.security.Principal[] issuers, Socket socket) { return null; }
            @Override public String[] getServerAliases(String type, java.security.Principal[] issuers) { return null; }
            @Override public X509Certificate[] getCertificateChain(String alias) { return chain; }
            @Override public PrivateKey getPrivateKey(String alias) { return key; }
        };
        X509ExtendedTrustManager anyDevice = new X509ExtendedTrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) { }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) { }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[] { keys }, new TrustManager[] { anyDevice }, null);
        return context;
    }

    static final class Message {
        final int command, arg0, arg1;
        final byte[] data;

        private Message(int command, int arg0, int arg1, byte[] data) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.data = data;
        }

        static byte[] encode(int command, int arg0, int arg1, byte[] data) {
            int length = data == null ? 0 : data.length;
            ByteBuffer buffer = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(checksum(data, length)).putInt(~command);
            if (length > 0) buffer.put(data);
            return buffer.array();
        }

        // The data checksum is the sum of its bytes; 0 means "not checked", as newer devices send.
        static Message read(DataInputStream input) throws IOException {
            byte[] header = new byte[24];
            input.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = buffer.getInt(), arg0 = buffer.getInt(), arg1 = buffer.getInt();
            int length = buffer.getInt(), check = buffer.getInt(), magic = buffer.getInt();
            if (magic != ~command || length < 0 || length > MAX_DATA) throw new IOException("Bad ADB message header");
            byte[] data = new byte[length];
            input.readFully(data);
            if (check != 0 && check != checksum(data, length)) throw new IOException("Bad ADB message checksum");
            return new Message(command, arg0, arg1, data);
        }

        private static int checksum(byte[] data, int length) {
            int sum = 0;
            for (int i = 0; i < length; i++) sum += data[i] & 0xff;
            return sum;
        }
    }
}
