/*
 * Tests StreamUtils.copy on in-memory streams: one test copies a 3000-byte array in full, the
 * other has a read error end the copy without an exception while keeping the bytes read before it.
 */
package com.solrirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtilsTest {
	@Test
	public void copiesTheWholeStream() {
		byte[] data = new byte[3000];
		// The cast wraps, for example i = 40 gives 280, which becomes 24, so the bytes vary and a
		// reordering would show.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.copy(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void readErrorEndsTheCopyQuietlyKeepingWhatCame() {
		InputStream failing = new InputStream() {
			int n;

			@Override
			public int read() throws IOException {
				// Reads 0 to 1499 each return one byte, and read 1501 throws, so exactly 1500
				// bytes must have been written.
				if (n++ >= 1500) throw new IOException("gone");
				return 1;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.copy(failing, out);
		assertEquals(1500, out.size());
	}
}
