/*
 * Stand-in for the phone's memory-mapped reading of an APK while its v2/v3 signature is checked:
 * the JVM does not let Robolectric's copy of the framework build a mapped buffer, so the same
 * byte range is read from the file into a heap buffer and handed to the same digester.
 */
package stub;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMappedApk {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        FileChannel channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
        long start = (Long) field("mFilePosition") + offset;
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) { }
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader()).getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }

    private Object field(String name) throws Exception {
        Field field = real.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(real);
    }
}
