/*
 * Wraps GZIPOutputStream so callers can choose the deflate level, at construction or later,
 * through the inherited protected Deflater def.
 */
package gaia.cu9.object.server.utils.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ConfigurableGzipOutputStream extends GZIPOutputStream {
	public ConfigurableGzipOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	public ConfigurableGzipOutputStream(OutputStream out, int size) throws IOException, IllegalArgumentException {
		super(out, size);
	}

	public ConfigurableGzipOutputStream(OutputStream out, int size, int level) throws IOException, IllegalArgumentException {
		super(out, size);
		// Set after super returns, because the parent constructor creates def; size is the buffer
		// size.
		def.setLevel(level);
	}

	public void setLevel(int level) {
		def.setLevel(level);
	}
}
