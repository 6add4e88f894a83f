// A stand-in for an Android device with wireless debugging on (a device is not rebuilt here). It
// accepts pairing (a plain exchange over TLS in which the typed code must equal this device's; the
// app's certificate then becomes trusted) and ADB connections (CNXN, STLS upgrade to TLS requiring a
// paired client certificate, then streams), and answers "shell,v2,raw:" streams with DeviceShell,
// framed with shell v2 (stdout 1, stderr 2, exit 3). State lives in a directory.
//   By hand: java -cp target/test-classes[:conscrypt jar] stubs.device.DeviceStandIn --state DIR
//            [--port N] [--pairing-port M] [--code 123456] [--serial S]
//   Local path (stubs/device/bin): DeviceStandIn exec <command> [args...], state in $DEVICE_STANDIN_STATE.
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

public final class DeviceStandIn implements AutoCloseable {
    static final int CNXN = 0x4e584e43, STLS = 0x534c5453, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000, MAX_DATA = 256 * 1024;

    private final Path stateDir;
    private final String serial, pairingCode;
    private final DeviceShell shell;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private ServerSocket connectServer, pairingServer;
    private volatile boolean closed;

    public DeviceStandIn(Path stateDir, String serial, String pairingCode) {
        this.stateDir = stateDir;
        this.serial = serial;
        this.pairingCode = pairingCode;
        try {
            shell = new DeviceShell(stateDir, serial);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public DeviceStandIn start() throws IOException { return start(0, 0); }

    /** Binds 127.0.0.1 on the given ports (0: a free one) for connections and for pairing. */
    public DeviceStandIn start(int port, int pairingPort) throws IOException {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
            X509Certificate certificate = selfSigned(pair);
            // Bound to loopback only, so unlike a device it cannot be reached from another host.
            connectServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            SSLContext connect = tls(pair.getPrivate(), certificate, false);
            SSLServerSocket pairing = (SSLServerSocket) tls(pair.getPrivate(), certificate, true).getServerSocketFactory()
                .createServerSocket(pairingPort, 50, InetAddress.getLoopbackAddress());
            pairing.setNeedClientAuth(true);
            pairingServer = pairing;
            accept(connectServer, socket -> serve(socket, connect));
            accept(pairingServer, this::pair);
            return this;
        } catch (java.security.GeneralSecurityException error) {
            throw new IOException(error);
        }
    }

    public int connectPort() { return connectServer.getLocalPort(); }
    public int pairingPort() { return pairingServer.getLocalPort(); }

    public Map<String, Long> installedPackages() {
        try {
            Map<String, Long> installed = new LinkedHashMap<>();
            shell.packages().forEach((name, value) -> installed.put(name, Long.parseLong(value[0])));
            return installed;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public List<String> inputLog() {
        try {
            return shell.inputLog();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @Override
    public void close() {
        closed = true;
        for (Object open : new Object[] { connectServer, pairingServer }) {
            try { if (open != null) ((ServerSocket) open).close(); } catch (IOException ignored) { }
        }
        for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) { }
    }

    private interface Handler { void handle(Socket socket) throws Exception; }

    private void accept(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    Thread worker = new Thread(() -> {
                        try { handler.handle(socket); } catch (Exception ignored) {
                        } finally {
                            sockets.remove(socket);
                            try { socket.close(); } catch (IOException ignored) { }
                        }
                    }, "device-standin-connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException stopped) {
                    return;
                }
            }
        }, "device-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // Pairing: the client's name and code in writeUTF form; answer 1 and trust its certificate when
    // the code equals this device's, else 0.
    private void pair(Socket socket) throws Exception {
        socket.setSoTimeout(20_000);
        DataInputStream input = new DataInputStream(socket.getInputStream());
        String name = input.readUTF(), code = input.readUTF();
        boolean match = MessageDigest.isEqual(code.getBytes(StandardCharsets.UTF_8), pairingCode.getBytes(StandardCharsets.UTF_8));
        if (match) {
            X509Certificate client = (X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0];
            Files.write(stateDir.resolve("trusted"), List.of(fingerprint(client) + " " + name.replaceAll("\\s", "_")),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        socket.getOutputStream().write(match ? 1 : 0);
        socket.getOutputStream().flush();
    }

    private boolean trusted(X509Certificate certificate) {
        try {
            Path file = stateDir.resolve("trusted");
            String print = fingerprint(certificate);
            return Files.exists(file) && Files.readAllLines(file).stream().anyMatch(line -> line.startsWith(print + " "));
        } catch (Exception error) {
            return false;
        }
    }

    private static String fingerprint(X509Certificate certificate) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
    }

    // One ADB connection: CNXN, the STLS offer, TLS requiring a paired certificate, CNXN, then streams.
    private void serve(Socket plain, SSLContext context) throws Exception {
        plain.setSoTimeout(20_000);
        DataInputStream input = new DataInputStream(plain.getInputStream());
        int[] hello = read(input, null);
        if (hello[0] != CNXN) return;
        plain.getOutputStream().write(encode(STLS, STLS_VERSION, 0, null));
        if (read(input, null)[0] != STLS) return;
        SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
        sockets.add(secure);
        secure.setUseClientMode(false);
        secure.setNeedClientAuth(true);
        secure.startHandshake();
        secure.setSoTimeout(0);
        Link link = new Link(secure.getOutputStream(), Math.max(4096, Math.min(MAX_DATA, hello[2])));
        // The banner is fixed, and features names only shell_v2 and cmd, far fewer than adbd
        // announces.
        link.send(CNXN, VERSION, MAX_DATA, ("device::ro.product.name=standin;ro.product.model=Stand-in Phone;ro.serialno=" + serial + ";features=shell_v2,cmd").getBytes(StandardCharsets.UTF_8));
        link.loop(new DataInputStream(secure.getInputStream()));
    }

    private final class Link {
        private final OutputStream output;
        private final int maxData;
        private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        private int nextId = 1;

        Link(OutputStream output, int maxData) {
            this.output = output;
            this.maxData = maxData;
        }

        synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
            output.write(encode(command, arg0, arg1, data));
            output.flush();
        }

        void loop(DataInputStream input) throws IOException {
            try {
                while (true) {
                    byte[][] data = new byte[1][];
                    int[] message = read(input, data);
                    Stream stream = streams.get(message[2]);
                    if (message[0] == OPEN) {
                        String destination = new String(data[0], StandardCharsets.UTF_8).replace("\0", "");
                        int colon = destination.indexOf(':');
                        // Only shell,v2 services are served; adbd's others, such as sync: or plain
                        // shell:, are refused with CLSE.
                        if (!destination.startsWith("shell,v2") || colon < 0) {
                            send(CLSE, 0, message[1], null);
                            continue;
                        }
                        Stream opened = new Stream(nextId++, message[1]);
                        streams.put(opened.localId, opened);
                        send(OKAY, opened.localId, opened.remoteId, null);
                        Thread runner = new Thread(() -> opened.run(destination.substring(colon + 1)), "device-standin-shell");
                        runner.setDaemon(true);
                        runner.start();
                    } else if (stream != null && message[0] == WRTE) {
                        stream.received(data[0]);
                        send(OKAY, stream.localId, stream.remoteId, null);
                    } else if (stream != null && message[0] == OKAY) stream.acknowledged();
                    else if (stream != null && message[0] == CLSE) {
                        streams.remove(stream.localId);
                        stream.ended();
                    }
                }
            } finally {
                streams.values().forEach(Stream::ended);
            }
        }

        private final class Stream {
            final int localId, remoteId;
            private final ArrayDeque<byte[]> stdin = new ArrayDeque<>();
            private boolean ended, acknowledged = true;

            Stream(int localId, int remoteId) {
                this.localId = localId;
                this.remoteId = remoteId;
            }

            synchronized void received(byte[] bytes) { stdin.add(bytes); notifyAll(); }
            synchronized void acknowledged() { acknowledged = true; notifyAll(); }
            synchronized void ended() { ended = true; notifyAll(); }

            private synchronized byte[] next() throws InterruptedException {
                while (stdin.isEmpty() && !ended) wait();
                return stdin.poll();
            }

            // The stream's bytes, as the client's shell v2 packets.
            private final InputStream raw = new InputStream() {
                private byte[] head = new byte[0];
                private int offset;

                @Override public int read() throws IOException {
                    while (offset == head.length) {
                        try { head = next(); } catch (InterruptedException stop) { throw new IOException(stop); }
                        offset = 0;
                        if (head == null) { head = new byte[0]; return -1; }
                    }
                    return head[offset++] & 0xff;
                }
            };

            // Stdin of the command: the data of stdin packets (id 0) until close-stdin (id 4).
            private final InputStream commandInput = new InputStream() {
                private long left;
                private boolean end;

                @Override public int read() throws IOException {
                    while (left == 0) {
                        if (end) return -1;
                        int id = raw.read();
                        if (id < 0) { end = true; return -1; }
                        byte[] length = raw.readNBytes(4);
                        if (length.length < 4) { end = true; return -1; }
                        long size = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                        if (id == 0) left = size;
                        else { raw.skipNBytes(size); if (id == 4) end = true; }
                    }
                    left--;
                    return raw.read();
                }

                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    int count = 0;
                    while (count < length) {
                        if (count > 0 && left == 0) break;
                        int value = read();
                        if (value < 0) return count == 0 ? -1 : count;
                        buffer[offset + count++] = (byte) value;
                    }
                    return count;
                }
            };

            private void packet(int id, byte[] data) throws IOException, InterruptedException {
                int at = 0;
                do {
                    int count = Math.min(data.length - at, maxData - 5);
                    byte[] chunk = ByteBuffer.allocate(5 + count).order(ByteOrder.LITTLE_ENDIAN).put((byte) id).putInt(count).put(data, at, count).array();
                    synchronized (this) {
                        while (!acknowledged && !ended) wait();
                        if (ended) throw new IOException("stream closed");
                        acknowledged = false;
                    }
                    send(WRTE, localId, remoteId, chunk);
                    at += count;
                } while (at < data.length);
            }

            void run(String command) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
                    int status;
                    try {
                        status = shell.run(DeviceShell.words(command), commandInput, out, err);
                    } catch (RuntimeException error) {
                        err.write((error + "\n").getBytes(StandardCharsets.UTF_8));
                        status = 1;
                    }
                    // Unlike adbd, output goes out only after the command has finished, all stdout
                    // before all stderr, rather than as it is produced.
                    if (out.size() > 0) packet(1, out.toByteArray());
                    if (err.size() > 0) packet(2, err.toByteArray());
                    packet(3, new byte[] { (byte) status });
                    // The stream ends once the client has closed stdin, so its close-stdin never
                    // meets a closed stream.
                    while (commandInput.read() >= 0) { }
                    boolean open;
                    synchronized (this) { open = !ended; ended = true; }
                    streams.remove(localId);
                    if (open) send(CLSE, localId, remoteId, null);
                } catch (IOException | InterruptedException ignored) {
                }
            }
        }
    }

    static byte[] encode(int command, int arg0, int arg1, byte[] data) {
        int length = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < length; i++) sum += data[i] & 0xff;
        ByteBuffer buffer = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (length > 0) buffer.put(data);
        return buffer.array();
    }

    /** Reads one message: returns {command, arg0, arg1} and puts its data in data[0]. */
    static int[] read(DataInputStream input, byte[][] data) throws IOException {
        byte[] header = new byte[24];
        input.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = buffer.getInt(), arg0 = buffer.getInt(), arg1 = buffer.getInt(), length = buffer.getInt(), check = buffer.getInt();
        if (buffer.getInt() != ~command || length < 0 || length > MAX_DATA) throw new IOException("bad message header");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        int sum = 0;
        for (byte b : bytes) sum += b & 0xff;
        if (check != 0 && check != sum) throw new IOException("bad message checksum");
        if (data != null) data[0] = bytes;
        return new int[] { command, arg0, arg1 };
    }

    /**
     * The device's TLS: its own self-signed key; as client certificate, any one while pairing, and
     * only a paired one for connections. Conscrypt (BoringSSL, as on a device) is put first when
     * present, since the JDK's own X.509 parser refuses certificates that Android accepts.
     */
    private SSLContext tls(PrivateKey key, X509Certificate certificate, boolean pairing) throws java.security.GeneralSecurityException {
        X509Certificate[] chain = { certificate };
        X509ExtendedKeyManager keys = new X509ExtendedKeyManager() {
            @Override public String chooseServerAlias(String type, java.security.Principal[] issuers, Socket socket) { return "device"; }
            @Override public String chooseEngineServerAlias(String type, java.security.Principal[] issuers, SSLEngine engine) { return "device"; }
            @Override public String[] getServerAliases(String type, java.security.Principal[] issuers) { return new String[] { "device" }; }
            @Override public String chooseClientAlias(String[] types, java.security.Principal[] issuers, Socket socket) { return null; }
            @Override public String[] getClientAliases(String type, java.security.Principal[] issuers) { return null; }
            @Override public X509Certificate[] getCertificateChain(String alias) { return chain; }
            @Override public PrivateKey getPrivateKey(String alias) { return key; }
        };
        X509ExtendedTrustManager clients = new X509ExtendedTrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain == null || chain.length == 0 || !pairing && !trusted(chain[0])) throw new CertificateException("certificate not paired");
            }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException { checkClientTrusted(chain, type); }
            @Override public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException { checkClientTrusted(chain, type); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("server side only"); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) throws CertificateException { throw new CertificateException("server side only"); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) throws CertificateException { throw new CertificateException("server side only"); }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
            if (Security.getProvider("Conscrypt") == null)
                Security.insertProviderAt((Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null), 1);
        } catch (ReflectiveOperationException | LinkageError absent) {
            // The JDK's own TLS then serves, for apps whose certificate it can read.
        }
        // "TLS" lets the handshake settle on any version both sides enable, where adbd accepts
        // only TLS 1.3.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[] { keys }, new TrustManager[] { clients }, new SecureRandom());
        return context;
    }

    // A self-signed EC certificate, DER-encoded by hand so the stand-in needs no library.
    private static X509Certificate selfSigned(KeyPair pair) throws java.security.GeneralSecurityException {
        byte[] algorithm = der(0x30, der(0x06, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02 }));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 0x04, 0x03 }), der(0x0c, "adb stand-in device".getBytes(StandardCharsets.UTF_8)))));
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)), der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII)));
        byte[] serialNumber = der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        byte[] body = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })), serialNumber, algorithm, name, validity, name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(body);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] encoded = der(0x30, body, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(encoded));
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) out.write(length);
        else if (length < 0x100) { out.write(0x81); out.write(length); }
        else { out.write(0x82); out.write(length >> 8); out.write(length); }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length > 0 && args[0].equals("exec")) {
            String state = System.getenv("DEVICE_STANDIN_STATE");
            Path dir = state != null && !state.isEmpty() ? Paths.get(state) : Paths.get(System.getProperty("java.io.tmpdir"), "device-standin-local");
            String serial = System.getenv().getOrDefault("DEVICE_STANDIN_SERIAL", "standin-local");
            OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(java.io.FileDescriptor.out));
            int status = new DeviceShell(dir, serial).run(List.of(args).subList(1, args.length), System.in, out, System.err);
            out.flush();
            System.exit(status);
        }
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        if (!options.containsKey("--state")) {
            System.err.println("usage: DeviceStandIn --state DIR [--port N] [--pairing-port M] [--code 123456] [--serial S]\n       DeviceStandIn exec <command> [args...]");
            System.exit(2);
        }
        String code = options.getOrDefault("--code", String.format("%06d", new SecureRandom().nextInt(1_000_000)));
        String serial = options.getOrDefault("--serial", "STANDIN0001");
        DeviceStandIn device = new DeviceStandIn(Paths.get(options.get("--state")), serial, code)
            .start(Integer.parseInt(options.getOrDefault("--port", "0")), Integer.parseInt(options.getOrDefault("--pairing-port", "0")));
        System.out.printf("device stand-in %s on 127.0.0.1: connection port %d, pairing port %d, pairing code %s%n", serial, device.connectPort(), device.pairingPort(), code);
        Thread.currentThread().join();
    }
}
