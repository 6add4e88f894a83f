// Robolectric shadows standing in for two pieces of a device that the host lacks, so that
// PackageManager.getPackageArchiveInfo(..., GET_SIGNING_CERTIFICATES) verifies an APK's real v2/v3
// signature here as a device does: a tampered or unsigned APK is still refused. Registered for every
// test in src/test/resources/robolectric.properties.
package stubs.device;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ApkVerification {
    private ApkVerification() { }

    /**
     * Feeds a range of the APK to the v2/v3 digester by a positional read, where the device's code
     * builds a direct buffer over a mapping that the JDK does not let it create.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileRangeSource {
        @RealObject private Object source;

        @Implementation
        protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws IOException {
            FileDescriptor descriptor = ReflectionHelpers.getField(source, "mFd");
            long start = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            // The channel is not closed: the descriptor belongs to the verifier.
            FileChannel channel = new FileInputStream(descriptor).getChannel();
            // Unlike the device's mapping, the whole range is copied into one heap buffer, so
            // memory grows with size.
            ByteBuffer buffer = ByteBuffer.allocate(size);
            while (buffer.hasRemaining()) {
                if (channel.read(buffer, start + buffer.position()) < 0) throw new IOException("APK ended early");
            }
            buffer.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
        }
    }

    /**
     * SigningInfo answers from the signing details the parser found, as on a device, in place of
     * Robolectric's own shadow, which answers only what a test set on it.
     */
    @Implements(android.content.pm.SigningInfo.class)
    public static class RealSigningInfo { }
}
