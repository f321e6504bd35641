/*
 * Copies the requested range into one heap buffer with positional reads instead of mapping it, so
 * a range of size bytes takes that much heap at once.
 */
package com.velberel.mu.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for a part of the Android host that Robolectric cannot run: the platform maps the APK
 * into memory while verifying its signature, which the JVM refuses here. This feeds the same byte
 * range, read from the file, to the digester, so that the signers of a real APK can be parsed.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
	@RealObject
	private Object realObject;

	@Implementation
	protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset,
			int size) throws IOException, DigestException {
		FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
		long start = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		// The stream is not closed: the descriptor belongs to the caller.
		FileInputStream input = new FileInputStream(fd);
		while (buffer.hasRemaining()) {
			if (input.getChannel().read(buffer, start + buffer.position()) < 0)
				throw new IOException("Unexpected end of file");
		}
		buffer.flip();
		ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
	}
}
