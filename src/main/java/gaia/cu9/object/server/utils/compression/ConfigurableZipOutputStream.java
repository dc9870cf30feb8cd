/*
 * Wraps ZipOutputStream so the deflate level can be chosen at construction by writing to the
 * inherited Deflater def directly.
 */
package gaia.cu9.object.server.utils.compression;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

public class ConfigurableZipOutputStream extends ZipOutputStream {
	public ConfigurableZipOutputStream(OutputStream out) throws IOException {
		super(out);
	}

	public ConfigurableZipOutputStream(OutputStream out, int level) throws IOException, IllegalArgumentException {
		super(out);
		def.setLevel(level);
	}

	@Override
	public void setLevel(int level) {
		// Acts on def directly, as the level constructor does.
		def.setLevel(level);
	}
}
