/*
 * Checks that line reads and byte reads share one position in the stream: lines end at \n or \r\n
 * without the terminator, an empty line reads as "", and end of input gives -1.
 */
package gaia.cu9.object.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BufferedInputStreamReaderTest {

	@Test
	void linesAndBytesComeBackInOrder() throws IOException {
		String longLine = "x".repeat(1000);
		String input = "first\nsecond\r\n\nRAWthird\n" + longLine + "\nlast\n";
		BufferedInputStreamReader reader = new BufferedInputStreamReader(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), "UTF-8");
		assertEquals("first", reader.readLine());
		assertEquals("second", reader.readLine());
		assertEquals("", reader.readLine());
		// The three raw bytes are taken straight after the blank line, so the next readLine starts
		// at "third"; a 1000-character line then has to come back whole.
		byte[] raw = new byte[3];
		assertEquals(3, reader.read(raw));
		assertEquals("RAW", new String(raw, StandardCharsets.UTF_8));
		assertEquals("third", reader.readLine());
		assertEquals(longLine, reader.readLine());
		assertEquals("last", reader.readLine());
		assertEquals(-1, reader.read());
	}
}
