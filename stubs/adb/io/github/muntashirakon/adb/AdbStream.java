// A stand-in replacement for the outside ADB client library (io.github.muntashirakon.adb), written
// from its callers (AdbTransport): one ADB stream, whose output goes out as WRTE messages (each waits
// for the device's OKAY) and whose input is the data of the device's WRTE messages until CLSE.
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

public class AdbStream implements Closeable {
    private final AdbConnection connection;
    private final int localId;
    private final ArrayDeque<byte[]> received = new ArrayDeque<>();
    private int remoteId;
    private boolean writeAcknowledged = true, closed;
    private byte[] head;
    private int headOffset;
    private final InputStream input = new InputStream() {
        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            synchronized (AdbStream.this) {
                while (head == null || headOffset == head.length) {
                    head = received.poll();
                    headOffset = 0;
                    if (head != null) continue;
                    if (closed) return -1;
                    waitForChange();
                }
                int count = Math.min(length, head.length - headOffset);
                System.arraycopy(head, headOffset, buffer, offset, count);
                headOffset += count;
                return count;
            }
        }
    };
    private final OutputStream output = new OutputStream() {
        private byte[] pending;
        private int size;

        @Override public void write(int value) throws IOException { write(new byte[] { (byte) value }, 0, 1); }

        // Bytes are gathered up to the device's largest message and sent on flush or when full.
        @Override public void write(byte[] buffer, int offset, int length) throws IOException {
            if (pending == null) pending = new byte[connection.maxData];
            while (length > 0) {
                int count = Math.min(length, pending.length - size);
                System.arraycopy(buffer, offset, pending, size, count);
                size += count;
                offset += count;
                length -= count;
                if (size == pending.length) flush();
            }
        }

        @Override public void flush() throws IOException {
            if (size == 0) return;
            byte[] data = java.util.Arrays.copyOf(pending, size);
            size = 0;
            synchronized (AdbStream.this) {
                while (!writeAcknowledged && !closed) waitForChange();
                if (closed) throw new IOException("Stream closed");
                writeAcknowledged = false;
            }
            connection.send(AdbConnection.WRTE, localId, remoteId, data);
        }

        @Override public void close() throws IOException { flush(); }
    };

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    public InputStream openInputStream() { return input; }
    public OutputStream openOutputStream() { return output; }
    public synchronized boolean isClosed() { return closed; }

    private void waitForChange() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    synchronized void awaitOpen() throws IOException {
        while (remoteId == 0 && !closed) waitForChange();
        if (remoteId == 0) throw new IOException("Stream refused by the device");
    }

    // The first OKAY accepts the OPEN and names the device's end; later ones acknowledge a WRTE.
    synchronized void okay(int deviceId) {
        if (remoteId == 0) remoteId = deviceId;
        else writeAcknowledged = true;
        notifyAll();
    }

    synchronized void received(byte[] data) {
        if (data.length > 0) received.add(data);
        notifyAll();
    }

    synchronized void remoteClosed() {
        closed = true;
        notifyAll();
    }

    @Override
    public void close() throws IOException {
        boolean send;
        synchronized (this) {
            send = !closed && remoteId != 0;
            closed = true;
            notifyAll();
        }
        connection.forget(localId);
        if (send) connection.send(AdbConnection.CLSE, localId, remoteId, null);
    }
}
