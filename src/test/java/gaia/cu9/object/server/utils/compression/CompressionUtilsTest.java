/*
 * Checks CompressionUtils against CompressionMethod and ArchiveFormat. Methods that can compress
 * are round-tripped, and read-only formats are written by other means, then detected and
 * decompressed. Plain or short data must resolve to NONE. Archive tests build a one-entry archive
 * per format, check detection from bytes and from a stream, and read the entry back.
 */
package gaia.cu9.object.server.utils.compression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.apache.commons.compress.compressors.pack200.Pack200CompressorOutputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream;
import org.apache.commons.compress.compressors.snappy.SnappyCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompressionUtilsTest {

	static final byte[] TEXT = "hello hello hello hello".getBytes(StandardCharsets.UTF_8);

	/** "hello hello hello hello" LZW-compressed in the format of the Unix compress tool (9-bit codes). */
	static final byte[] Z_DATA = { 0x1f, (byte) 0x9d, (byte) 0x90, 0x68, (byte) 0xca, (byte) 0xb0, 0x61, (byte) 0xf3, 0x06, 0x44,
			(byte) 0xc0, (byte) 0x81, 0x05, 0x0f, 0x12, 0x34, 0x28, (byte) 0x90, 0x20 };

	/**
	 * Closing before toByteArray makes the stream write its trailing data, so the bytes returned
	 * form a complete compressed file.
	 */
	static byte[] write(OutputStream os, ByteArrayOutputStream target, byte[] data) throws IOException {
		os.write(data);
		os.close();
		return target.toByteArray();
	}

	@Test
	void everyMethodThatCompressesRoundTripsAndIsDetected() throws IOException {
		for (CompressionMethod method : CompressionMethod.values()) {
			// Each identifier equals its constant's name, so the lowercase name matches through
			// the case-insensitive lookup.
			assertEquals(method, CompressionMethod.fromString(method.name().toLowerCase()));
			// Only NONE, GZIP, DEFLATE, BZIP2 and XZ can compress; the rest are covered by the
			// read-only test.
			if (!method.canCompress()) {
				continue;
			}
			byte[] compressed = CompressionUtils.compress(TEXT, method);
			// Detection sees only the bytes, so this also checks that each compressor's output
			// starts with its method's magic number, and that NONE output starts with none of
			// them.
			assertEquals(method, CompressionUtils.resolveCompressionUsed(compressed), method.name());
			assertArrayEquals(TEXT, CompressionUtils.decompress(compressed, method), method.name());
		}
		assertEquals(CompressionMethod.NONE, CompressionMethod.fromString("unknown"));
		byte[] gzip = CompressionUtils.compress(TEXT, CompressionMethod.GZIP);
		// Half a gzip stream must fail with IOException rather than return partial data.
		assertThrows(IOException.class, () -> CompressionUtils.decompress(Arrays.copyOf(gzip, gzip.length / 2), CompressionMethod.GZIP));
	}

	@Test
	void readOnlyFormatsAreDetectedAndDecompressed() throws IOException {
		ByteArrayOutputStream lzma = new ByteArrayOutputStream();
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// LZMA and FramedSnappy are written with Commons Compress streams and Z is given as fixed
		// bytes, since CompressionUtils cannot compress these formats.
		byte[][] data = { write(new LZMACompressorOutputStream(lzma), lzma, TEXT), Z_DATA,
				write(new FramedSnappyCompressorOutputStream(framed), framed, TEXT) };
		CompressionMethod[] methods = { CompressionMethod.LZMA, CompressionMethod.Z, CompressionMethod.FramedSnappy };
		for (int i = 0; i < data.length; i++) {
			assertEquals(methods[i], CompressionUtils.resolveCompressionUsed(data[i]));
			// Without a method argument, decompress has to detect the format itself.
			assertArrayEquals(TEXT, CompressionUtils.decompress(data[i]), methods[i].name());
		}
		// Raw Snappy has no magic number and cannot be detected, so it is decompressed with the
		// method named; the writing stream is given the uncompressed length up front.
		byte[] snappy = write(new SnappyCompressorOutputStream(raw, TEXT.length), raw, TEXT);
		assertArrayEquals(TEXT, CompressionUtils.decompress(snappy, CompressionMethod.RawSnappy));
	}

	@Test
	void packedJarIsUnpacked() throws IOException {
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream jos = new JarOutputStream(jar)) {
			// The packer keeps the content of stored entries only.
			JarEntry entry = new JarEntry("data.txt");
			CRC32 crc = new CRC32();
			crc.update(TEXT);
			// A STORED entry needs its size and CRC-32 set before putNextEntry, since the zip
			// writer does not compute them for stored data.
			entry.setMethod(JarEntry.STORED);
			entry.setSize(TEXT.length);
			entry.setCrc(crc.getValue());
			jos.putNextEntry(entry);
			jos.write(TEXT);
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] pack = write(new Pack200CompressorOutputStream(packed), packed, jar.toByteArray());

		// The unpacker closes System.out when it is done: it gets a stream that ignores close.
		PrintStream out = System.out;
		System.setOut(new PrintStream(new FilterOutputStream(out) {
			@Override
			public void close() {
			}
		}));
		try (InputStream unpacked = CompressionUtils.decompress(new ByteArrayInputStream(pack), CompressionMethod.PACK200);
				JarInputStream jis = new JarInputStream(unpacked)) {
			assertEquals("data.txt", jis.getNextJarEntry().getName());
			assertArrayEquals(TEXT, jis.readAllBytes());
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void plainAndShortDataResolveToNone() {
		// 'x' is the byte 0x78 that opens the DEFLATE magic number, so "x marks the spot" checks
		// that a one-byte prefix match is not enough, "x" that data shorter than a magic number
		// gives NONE, and "" covers empty input.
		for (String plain : new String[] { "plain text", "x marks the spot", "x", "" }) {
			assertEquals(CompressionMethod.NONE, CompressionUtils.resolveCompressionUsed(plain.getBytes(StandardCharsets.UTF_8)), plain);
		}
	}

	@Test
	void gzipLevelIsApplied() throws IOException {
		byte[] input = "compressible text, compressible text, compressible text".repeat(20).getBytes(StandardCharsets.UTF_8);
		// Level 0 stores the data and level 9 compresses hardest, so the stored form of this
		// repetitive 1,100-byte input must be longer; both must still decompress.
		byte[] stored = CompressionUtils.compress(input, CompressionMethod.GZIP, 0);
		byte[] best = CompressionUtils.compress(input, CompressionMethod.GZIP, 9);
		assertTrue(stored.length > best.length);
		assertArrayEquals(input, CompressionUtils.decompress(stored, CompressionMethod.GZIP));
		assertArrayEquals(input, CompressionUtils.decompress(best, CompressionMethod.GZIP));
	}

	@Test
	void stringsRoundTrip() throws IOException {
		String text = "grüße, 你好, hello hello hello";
		for (CompressionMethod method : new CompressionMethod[] { CompressionMethod.NONE, CompressionMethod.GZIP }) {
			// The String overloads must carry non-ASCII characters through compression and back
			// unchanged.
			assertEquals(text, CompressionUtils.decompress(CompressionUtils.compress(text, method), method), method.name());
		}
	}

	static byte[] archive(ArchiveFormat format, byte[] content, Path dir) throws IOException {
		// createArchiveEntry takes a File for the entry's metadata such as its size, so the file
		// holds the same bytes that aos.write later puts into the archive.
		Path file = Files.write(dir.resolve("entry.txt"), content);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ArchiveOutputStream aos = CompressionUtils.compressAsArchiveOutputStream(out, format);
		aos.putArchiveEntry(aos.createArchiveEntry(file.toFile(), "entry.txt"));
		aos.write(content);
		aos.closeArchiveEntry();
		// close writes the archive's closing records, which must happen before the bytes are
		// taken.
		aos.close();
		return out.toByteArray();
	}

	@Test
	void archiveFormatsAreDetected(@TempDir Path dir) throws IOException {
		byte[] longText = "plain text that is not an archive\n".repeat(200).getBytes(StandardCharsets.UTF_8);
		// longText is 6,800 bytes, more than one 512-byte tar block, so plain text long enough to
		// hold a tar header must still resolve to NONE, while the same text inside a TAR resolves
		// to TAR.
		Object[][] cases = { { ArchiveFormat.ZIP, archive(ArchiveFormat.ZIP, TEXT, dir) }, { ArchiveFormat.TAR, archive(ArchiveFormat.TAR, TEXT, dir) },
				{ ArchiveFormat.TAR, archive(ArchiveFormat.TAR, longText, dir) }, { ArchiveFormat.AR, archive(ArchiveFormat.AR, TEXT, dir) },
				{ ArchiveFormat.CPIO, archive(ArchiveFormat.CPIO, TEXT, dir) }, { ArchiveFormat.NONE, TEXT }, { ArchiveFormat.NONE, longText } };
		for (Object[] c : cases) {
			assertEquals(c[0], CompressionUtils.resolveArchiveFormatUsed((byte[]) c[1]));
		}
		for (ArchiveFormat format : ArchiveFormat.values()) {
			assertEquals(format, ArchiveFormat.fromString(format.getIdentifier()));
		}

		byte[] gz = CompressionUtils.compress(TEXT, CompressionMethod.GZIP);
		// The streams are wrapped in BufferedInputStream because Commons Compress detection needs
		// mark and reset. The result is a decompressing stream, an archive stream, or, for plain
		// data, the very same stream object.
		assertTrue(CompressionUtils.decompress(new BufferedInputStream(new ByteArrayInputStream(gz))) instanceof GzipCompressorInputStream);
		byte[] tar = archive(ArchiveFormat.TAR, TEXT, dir);
		assertTrue(CompressionUtils.decompress(new BufferedInputStream(new ByteArrayInputStream(tar))) instanceof TarArchiveInputStream);
		InputStream plain = new BufferedInputStream(new ByteArrayInputStream(longText));
		assertSame(plain, CompressionUtils.decompress(plain));
	}

	@Test
	void archiveEntryIsWrittenAndReadBack(@TempDir Path dir) throws IOException {
		// JAR is read back here although the detection cases do not cover it; each archive is
		// opened with its format named.
		for (ArchiveFormat format : new ArchiveFormat[] { ArchiveFormat.AR, ArchiveFormat.CPIO, ArchiveFormat.JAR, ArchiveFormat.TAR, ArchiveFormat.ZIP }) {
			ArchiveInputStream ais = CompressionUtils.decompressAsArchiveInputStream(new ByteArrayInputStream(archive(format, TEXT, dir)), format);
			assertEquals("entry.txt", ais.getNextEntry().getName(), format.name());
			// readAllBytes on an archive stream reads only the current entry's data.
			assertArrayEquals(TEXT, ais.readAllBytes(), format.name());
		}
	}
}
