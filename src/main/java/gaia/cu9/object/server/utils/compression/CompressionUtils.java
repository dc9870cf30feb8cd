/*
 * Converts data between plain form and compressed or archived form in several formats, for
 * strings, byte arrays and streams. The format-specific streams come from Apache Commons Compress.
 * For GZIP, JAR and ZIP the JDK classes take over when a Commons class cannot be loaded, and any
 * other missing class becomes an IOException. Format detection compares each auto-detectable enum
 * constant's magic number with the leading bytes, or probes by opening a Commons stream, and the
 * first matching constant in enum order wins. The byte and string helpers run the stream factories
 * in memory.
 */
package gaia.cu9.object.server.utils.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.ar.ArArchiveOutputStream;
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.dump.DumpArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveInputStream;
import org.apache.commons.compress.archivers.jar.JarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;
import org.apache.commons.compress.compressors.pack200.Pack200CompressorOutputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.snappy.SnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Holds no state: every member is static, so calls share nothing with each other.
 */
public class CompressionUtils {

	/**
	 * Null and empty strings come back unchanged and are not compressed; other text is encoded as
	 * UTF-8 and compressed at level 6 through the byte-array overload.
	 */
	public static String compress(String in, CompressionMethod method) throws IOException {
		if (in == null || in.length() == 0) {
			return in;
		}

		// ISO-8859-1 maps each compressed byte to one char, so decompress can take the bytes back.
		return new String(compress(in.getBytes("UTF-8"), method), "ISO-8859-1");
	}

	/**
	 * Reverses compress(String, CompressionMethod): each char becomes one byte again, the bytes
	 * are decompressed, and the result is read as UTF-8, so the caller must pass the same method
	 * that was used to compress.
	 */
	public static String decompress(String in, CompressionMethod method) throws IOException {
		if (in == null || in.length() == 0) {
			return in;
		}

		return new String(decompress(in.getBytes("ISO-8859-1"), method), "UTF-8");
	}

	/**
	 * Attempts to decompress a byte stream
	 * 
	 * @param in
	 *            The byte stream to be decompressed
	 * @return A decompressing or archive stream, or the input stream if no format was recognised
	 * @throws IOException
	 */
	public static InputStream decompress(InputStream in) throws IOException {
		// Detection has to rewind after peeking, so a stream without mark support is returned
		// unchanged and nothing is detected; a BufferedInputStream supports mark.
		if (in.markSupported()) {
			in.mark(4096);
			byte[] first4k = new byte[4096];
			// A single read may return fewer than 4096 bytes, and detection sees only those. At
			// end of stream read gives -1, which Math.max turns into an empty array that both
			// resolvers report as NONE.
			int len = in.read(first4k);
			first4k = Arrays.copyOf(first4k, Math.max(len, 0));

			// Compression is tried before archive formats, so a gzipped tar comes back as a
			// decompressing stream whose content is still the tar.
			CompressionMethod cm = resolveCompressionUsed(first4k);
			if (cm != CompressionMethod.NONE) {
				// Rewinds to the mark so the decompressor also sees the header bytes that the peek
				// consumed.
				in.reset();
				return decompress(in, cm);
			}

			// Archive detection runs on the same peeked bytes, and only when no compression method
			// matched.
			ArchiveFormat af = resolveArchiveFormatUsed(first4k);
			if (af != ArchiveFormat.NONE) {
				in.reset();
				return decompress(in, af);
			}

			// No format was recognised, so the rewound stream is returned and the caller reads
			// from the first byte.
			in.reset();
			return in;
		} else {
			return in;
		}
	}

	/**
	 * Wraps in with a reader for method; NONE and any constant without a case return in itself. A
	 * constructor may read the header from in, so bad data can fail here rather than on the first
	 * read.
	 */
	public static InputStream decompress(InputStream in, CompressionMethod method) throws IOException {
		try {
			switch (method) {
			case GZIP:
				try {
					// If the Commons class is missing at run time, the JDK GZIPInputStream reads
					// the same format.
					return new GzipCompressorInputStream(in);
				} catch (NoClassDefFoundError e) {
					return new GZIPInputStream(in);
				}
			case DEFLATE:
				return new InflaterInputStream(in);
			case BZIP2:
				return new BZip2CompressorInputStream(in);
			case XZ:
				return new XZCompressorInputStream(in);
			case LZMA:
				return new LZMACompressorInputStream(in);
			case Z:
				return new ZCompressorInputStream(in);
			case PACK200:
				return new Pack200CompressorInputStream(in);
			case FramedSnappy:
				return new FramedSnappyCompressorInputStream(in);
			case RawSnappy:
				return new SnappyCompressorInputStream(in);
			default:
				return in;
			}
		} catch (NoClassDefFoundError e) {
			// Any other missing Commons class is turned into a checked IOException that names the
			// method.
			throw new IOException("We are missing the decompressor for this format: " + method.getIdentifier());
		}
	}

	/**
	 * Mirrors the compression switch for archive readers. 7z and RAR are refused outright, and
	 * constants without a case return in itself.
	 */
	public static InputStream decompress(InputStream in, ArchiveFormat format) throws IOException {
		try {
			switch (format) {
			case ARJ:
				return new ArjArchiveInputStream(in);
			case AR:
				return new ArArchiveInputStream(in);
			case CPIO:
				return new CpioArchiveInputStream(in);
			case JAR:
				try {
					return new JarArchiveInputStream(in);
				} catch (NoClassDefFoundError e) {
					return new JarInputStream(in);
				}
			case TAR:
				return new TarArchiveInputStream(in);
			case ZIP:
				try {
					return new ZipArchiveInputStream(in);
				} catch (NoClassDefFoundError e) {
					return new ZipInputStream(in);
				}
			case DUMP:
				return new DumpArchiveInputStream(in);
			case SevenZip:
				throw new IOException("Unsupported Archive Format: 7z");
			case RAR:
				throw new IOException("Unsupported Archive Format: RAR");
			default:
				return in;
			}
		} catch (NoClassDefFoundError e) {
			throw new IOException("We are missing the decompressor for this format: " + format.getIdentifier());
		} catch (ArchiveException ex) {
			// Some Commons readers throw ArchiveException from their constructor; it is rethrown
			// as IOException, and only its message is kept.
			throw new IOException("Archive format (" + format.getIdentifier() + ") exception: " + ex.getMessage());
		}
	}

	/**
	 * The cast holds only when a Commons archive reader is built. The JDK JarInputStream and
	 * ZipInputStream fallbacks, and the unchanged stream returned for unhandled formats, are not
	 * ArchiveInputStream, so those cases throw ClassCastException.
	 */
	public static ArchiveInputStream decompressAsArchiveInputStream(InputStream in, ArchiveFormat format) throws IOException {
		return (ArchiveInputStream) decompress(in, format);
	}

	public static OutputStream compress(OutputStream out, CompressionMethod method) throws IOException {
		// Deflater.DEFAULT_COMPRESSION (-1) selects each method's default level.
		return compress(out, method, Deflater.DEFAULT_COMPRESSION);
	}

	/**
	 * Only GZIP and DEFLATE use level, and a negative level selects their default; BZIP2, XZ and
	 * PACK200 ignore it.
	 */
	public static OutputStream compress(OutputStream out, CompressionMethod method, int level) throws IOException {
		try {
			switch (method) {
			case GZIP:
				if (level < 0) {
					try {
						return new GzipCompressorOutputStream(out);
					} catch (NoClassDefFoundError e) {
						return new ConfigurableGzipOutputStream(out);
					}
				} else {
					// Any explicit level takes this path, including the 6 from the byte-array
					// overload, even when the Commons GZIP class is present.
					return new ConfigurableGzipOutputStream(out, 512, level);
				}
			case DEFLATE:
				if (level < 0) {
					// Both Deflater forms write the zlib header (nowrap false), which is what
					// InflaterInputStream in the DEFLATE reader expects.
					return new DeflaterOutputStream(out, new Deflater());
				} else {
					return new DeflaterOutputStream(out, new Deflater(level, false));
				}
			case BZIP2:
				return new BZip2CompressorOutputStream(out);
			case XZ:
				return new XZCompressorOutputStream(out);
			case LZMA:
				// LZMA, Z and both Snappy variants can be read by the decompress switch but not
				// written, so they fail at once with an IOException.
				throw new IOException("Compression Method not available: " + method.getIdentifier());
			case Z:
				throw new IOException("Compression Method not available: " + method.getIdentifier());
			case PACK200:
				return new Pack200CompressorOutputStream(out);
			case RawSnappy:
				throw new IOException("Compression Method not available: " + method.getIdentifier());
			case FramedSnappy:
				throw new IOException("Compression Method not available: " + method.getIdentifier());
			default:
				// NONE and other constants without a case hand back out itself, so the data is
				// written uncompressed.
				return out;
			}
		} catch (NoClassDefFoundError e) {
			throw new IOException("We are missing the compressor for this format: " + method.getIdentifier());
		}
	}

	/**
	 * Builds an archive writer. ARJ, DUMP, 7z and RAR are refused, although the reader side
	 * accepts ARJ and DUMP.
	 */
	public static OutputStream compress(OutputStream out, ArchiveFormat format) throws IOException {
		try {
			switch (format) {
			case ARJ:
				throw new IOException("Unsupported Archive Format: " + format.getIdentifier());
			case AR:
				return new ArArchiveOutputStream(out);
			case CPIO:
				return new CpioArchiveOutputStream(out);
			case JAR:
				try {
					return new JarArchiveOutputStream(out);
				} catch (NoClassDefFoundError e) {
					return new JarOutputStream(out);
				}
			case TAR:
				return new TarArchiveOutputStream(out);
			case ZIP:					
				try {
					return new ZipArchiveOutputStream(out);
				} catch (NoClassDefFoundError e) {
					return new ZipOutputStream(out);
				}
			case DUMP:
				throw new IOException("Unsupported Archive Format: " + format.getIdentifier());
			case SevenZip:
				throw new IOException("Unsupported Archive Format: 7z");
			case RAR:
				throw new IOException("Unsupported Archive Format: RAR");
			default:
				return out;
			}
		} catch (NoClassDefFoundError e) {
			throw new IOException("We are missing the compressor for this format: " + format.getIdentifier());
		}
	}

	/**
	 * As with the reader cast, the JarOutputStream and ZipOutputStream fallbacks, and the
	 * unchanged out for unhandled formats, are not ArchiveOutputStream and end in
	 * ClassCastException.
	 */
	public static ArchiveOutputStream compressAsArchiveOutputStream(OutputStream out, ArchiveFormat format) throws IOException {
		return (ArchiveOutputStream) compress(out, format);
	}

	/**
	 * Compresses the given byte array using the default compression level
	 * 
	 * @param in
	 *            Bytes to be compressed
	 * @param method
	 *            The compression method to use
	 * @return The byte array with the compressed data, or an empty array for null or empty input
	 * @throws IOException
	 */
	public static byte[] compress(byte[] in, CompressionMethod method) throws IOException {
		// Deflater.DEFAULT_COMPRESSION (-1) would fail the 0-to-9 check in the overload, so an
		// explicit 6 is passed; as a result GZIP goes through ConfigurableGzipOutputStream here.
		return compress(in, method, 6);
	}

	/**
	 * Compresses the given byte array using the given compression level
	 * 
	 * @param in
	 *            Bytes to be compressed
	 * @param method
	 *            The compression method to use
	 * @param level
	 *            The compression level to use (0 to 9)
	 * @return The byte array with the compressed data, or an empty array for null or empty input
	 * @throws IOException
	 */
	public static byte[] compress(byte[] in, CompressionMethod method, int level) throws IOException {
		// Empty input gives a new empty array rather than a compressed empty stream, so it has no
		// format header, and resolveCompressionUsed reports NONE for it.
		if (in == null || in.length == 0) {
			return new byte[0];
		} else if (level < Deflater.NO_COMPRESSION || level > Deflater.BEST_COMPRESSION) {
			// Only 0 to 9 pass; for example 10 or -1 throws IllegalArgumentException before any
			// stream is opened.
			throw new IllegalArgumentException("Invalid level");
		}

		byte[] out = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream os = compress(baos, method, level);
		os.write(in);
		// Close must come before toByteArray, because closing finishes the compressor and writes
		// its trailing data, such as the GZIP checksum, which would otherwise be missing from the
		// result.
		os.close();

		out = baos.toByteArray();

		baos.close();

		return out;
	}

	/**
	 * Decompresses the byte array, detecting the compression method from its leading bytes.
	 * 
	 * @param in
	 *            Bytes to be decompressed
	 * @return The decompressed bytes
	 * @throws IOException
	 */
	public static byte[] decompress(byte[] in) throws IOException {
		// Needs a non-null array, since detection reads its length first. When detection gives
		// NONE the same array is returned, so undetected data passes through unchanged.
		return decompress(in, resolveCompressionUsed(in));
	}

	/**
	 * Scans constants in declaration order and returns the first match, so when two formats could
	 * match, the one declared earlier in the enum wins. Input shorter than 2 bytes is reported as
	 * NONE without any check.
	 */
	public static CompressionMethod resolveCompressionUsed(byte[] in) {
		CompressionMethod result = CompressionMethod.NONE;

		if (in.length < 2)
			return result;

		byte[] magicNumber = null;
		boolean matchPassed = true;

		CompressorStreamFactory compressorStreamFactory = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(in);
		bais.mark(4096);

		CompressorInputStream cis = null;

		fmtLoop: for (CompressionMethod fmt : CompressionMethod.values()) {
			if (fmt.supportsAutoDetection()) {
				magicNumber = fmt.getMagicNumber();

				matchPassed = true;
				// A non-empty magic number must equal the first bytes exactly, and input shorter
				// than it skips that format.
				if (magicNumber.length > 0) {
					if (in.length < magicNumber.length)
						continue fmtLoop;

					for (int i = 0; i < magicNumber.length; i++) {
						if (magicNumber[i] != in[i]) {
							matchPassed = false;
							break;
						}
					}
				} else {
					// With no magic number, the format counts as matched if Commons can open a
					// stream on the data; any exception marks it as not matched.
					try {
						if (compressorStreamFactory == null)
							compressorStreamFactory = new CompressorStreamFactory();

						cis = compressorStreamFactory.createCompressorInputStream(fmt.getCommonsFormatName(), bais);
						bais.reset();

						matchPassed = true;

						cis.close();
					} catch (Exception e) {
						matchPassed = false;
					}
				}

				if (matchPassed) {
					result = fmt;
					break fmtLoop;
				}
			}
		}

		return result;
	}

	/**
	 * Same scan as resolveCompressionUsed, over archive formats; decompress(InputStream) calls it
	 * only after compression detection found nothing.
	 */
	public static ArchiveFormat resolveArchiveFormatUsed(byte[] in) {
		ArchiveFormat result = ArchiveFormat.NONE;

		if (in.length < 2)
			return result;

		byte[] magicNumber = null;
		boolean matchPassed = true;

		ArchiveStreamFactory archiveStreamFactory = new ArchiveStreamFactory();
		ByteArrayInputStream bais = new ByteArrayInputStream(in);

		ArchiveInputStream ais = null;

		fmtLoop: for (ArchiveFormat fmt : ArchiveFormat.values()) {
			if (fmt.supportsAutoDetection()) {
				magicNumber = fmt.getMagicNumber();

				matchPassed = true;
				if (magicNumber.length > 0) {
					if (in.length < magicNumber.length)
						continue fmtLoop;

					for (int i = 0; i < magicNumber.length; i++) {
						if (magicNumber[i] != in[i]) {
							matchPassed = false;
							break;
						}
					}
				} else {
					try {
						// Each probe starts from the first byte, and passes only when an entry can be read.
						bais.reset();
						ais = archiveStreamFactory.createArchiveInputStream(fmt.getCommonsFormatName(), bais);
						matchPassed = ais.getNextEntry() != null;
						ais.close();
					} catch (Exception e) {
						matchPassed = false;
					}
				}

				if (matchPassed) {
					result = fmt;
					break fmtLoop;
				}
			}
		}

		return result;
	}

	/**
	 * Decompresses the byte array using the provided compressionMethod.
	 * 
	 * @param in
	 *            Bytes to be decompressed
	 * @param method
	 *            The compression method the bytes were compressed with
	 * @return The decompressed bytes, or null for null or empty input
	 * @throws IOException
	 */
	public static byte[] decompress(byte[] in, CompressionMethod method) throws IOException {
		// Null or empty input gives null, unlike compress, which returns an empty array, so a
		// round trip of empty bytes ends in null.
		if (in == null || in.length == 0) {
			return null;
		}

		// NONE returns the input array itself, not a copy.
		if (method == CompressionMethod.NONE) {
			return in;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(in);
		InputStream is = decompress(bais, method);

		// Initial capacity estimates the output at 1.25 times the input, so 1000 bytes give 1250
		// slots; the list grows past that when needed.
		ArrayList<Byte> tempOutBytes = new ArrayList<>((int) (in.length * 1.25));

		byte[] buffer = new byte[1024 * 256];
		int written = 0;

		try {
			// read returns -1 at end of data, which stops the loop; each chunk of up to 256 KiB
			// (262144 bytes) is boxed into the list one byte at a time.
			while ((written = is.read(buffer)) > 0) {
				for (int i = 0; i < written; i++) {
					tempOutBytes.add(buffer[i]);
				}
			}
		} finally {
			// Data that ends early throws an EOFException: its partial output is no result.
			is.close();
		}

		// Unboxes the collected bytes into an array of exactly the decompressed length.
		byte[] out = new byte[tempOutBytes.size()];

		for (int i = 0; i < tempOutBytes.size(); i++) {
			out[i] = tempOutBytes.get(i);
		}

		return out;
	}

	/**
	 * Round-trips a fixed text through each method that can both compress and decompress, and
	 * prints sizes, ratios, timings, the detected method and whether the output matches the input.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		String test = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Cras porta bibendum justo, eget elementum enim aliquet sed. In hac habitasse platea dictumst. Sed id bibendum odio. Morbi semper arcu id tortor vestibulum porta. Mauris at feugiat ipsum. Duis mattis nunc ut enim tincidunt "
				+ "malesuada. Pellentesque enim sapien, suscipit in nulla ac, gravida sagittis neque."
				+ "Fusce tincidunt augue est. Quisque tincidunt pulvinar condimentum. Ut ac tellus consequat, mollis orci non, cursus felis. Donec feugiat, tellus sed venenatis suscipit, mi mauris fringilla lorem, in porta magna nulla iaculis eros. Duis ut mattis lectus. Donec at imperdiet quam. "
				+ "Aenean id eleifend risus. Praesent porttitor, dui at vehicula volutpat, libero ipsum mollis elit, aliquet ultricies nibh nisi at dui. Aenean malesuada urna nec sagittis sagittis. Sed in est ac quam elementum sodales sit amet et lacus. Mauris libero lacus, pellentesque et malesuada eget, mattis auctor sem."
				+ " Curabitur ultricies, lectus sed cursus rhoncus, libero libero pulvinar justo, sit amet laoreet felis turpis eget sapien. Nullam eget dui quis elit sagittis vehicula eu eu ipsum."
				+ "Etiam ut nisl faucibus, volutpat erat semper, viverra arcu. Suspendisse pharetra elementum consequat. Morbi vulputate sed purus ac pretium. Integer luctus quis turpis eget tincidunt. Fusce felis felis, semper quis tortor id, fringilla posuere velit. Cras eleifend rutrum semper. Phasellus semper commodo leo quis egestas. Vestibulum eget quam eget turpis molestie congue nec vel sapien. "
				+ "Maecenas ullamcorper enim non odio euismod, ut tempus tellus bibendum. Etiam vulputate fermentum sapien eget feugiat. Cras et purus justo. Nullam ac pellentesque velit."
				+ " Pellentesque porta non turpis id luctus. In hendrerit pharetra metus molestie pulvinar."
				+ "Aenean pretium odio a mi viverra, suscipit interdum libero tincidunt. Quisque blandit luctus metus vitae tempus. Aenean sit amet enim pulvinar, sollicitudin leo a, sagittis quam. Fusce tincidunt augue lorem, eget congue erat scelerisque at. Morbi pharetra lorem non pharetra facilisis. Proin interdum enim id risus eleifend iaculis. Quisque quis consectetur lacus, et fringilla tortor."
				+ "Nunc id tortor id metus accumsan imperdiet. Sed tempus accumsan libero quis tincidunt. Phasellus porta porta enim, a venenatis ligula venenatis at. Sed condimentum leo non suscipit mollis. Curabitur auctor, eros sit amet porttitor ullamcorper, turpis nunc cursus leo, at blandit metus erat id nibh. Etiam semper odio sit amet sapien fringilla ornare. Aliquam erat volutpat. Aenean pharetra, leo ac gravida porta, erat sem mollis felis, eget elementum tortor urna id velit. Curabitur fringilla ullamcorper eros, at placerat lectus mollis adipiscing."
				+ " In mi urna, tempor eget venenatis at, convallis non purus. Nullam in lectus placerat, dignissim lectus quis, fermentum purus. Pellentesque sit amet blandit velit. Aliquam tincidunt a diam vitae convallis. Praesent ullamcorper ligula nec ante congue, vel pulvinar nunc laoreet. Cras pretium tempor sapien, ac ullamcorper justo semper consequat. Nullam eget congue tortor."
				+ "Nam semper, orci vel placerat suscipit, ligula diam placerat dolor, nec elementum metus mi nec metus. Proin iaculis viverra felis, id feugiat velit molestie non. In bibendum neque odio, eu molestie enim ultrices id. Nulla laoreet eget elit a scelerisque. Donec vel vestibulum neque. Phasellus pellentesque risus tristique augue euismod pharetra. Morbi at porta libero. Nam molestie nulla in massa interdum, at molestie dolor egestas. Curabitur ac pretium sapien. Morbi faucibus tincidunt tempor. Aliquam congue lacinia massa et luctus. Duis tincidunt fringilla nulla, at aliquam enim suscipit non. Nam dictum dolor ac mi auctor hendrerit. Suspendisse blandit nulla nec sodales placerat. Pellentesque tincidunt mauris justo, sit amet laoreet eros placerat eu."
				+ "Pellentesque porttitor a nibh ac porta. Nulla viverra in augue non molestie. Cras sed mi diam. Mauris vel venenatis quam, in tincidunt nisl. Integer ac erat at diam interdum hendrerit ac vitae risus. Aliquam in magna est. Suspendisse potenti. Sed facilisis, nisl amet.";

		byte[] testToBytes = test.getBytes("UTF-8");
		int iLen = testToBytes.length;
		int cLen = 0, dLen = 0;
		long cStart, cEnd, dStart, dEnd;

		byte[] compressionOutput = null;
		ByteArrayOutputStream baos = null;
		OutputStream os = null;

		System.out.println("Testing CompressionMethods...");

		for (CompressionMethod method : CompressionMethod.values()) {
			if (!method.canCompress() || !method.canDecompress()) {
				continue;
			}

			System.out.println("Testing " + method.name() + "...");
			cStart = System.currentTimeMillis();

			try {
				baos = new ByteArrayOutputStream();

				// Uses the default-level stream path, so GZIP here uses GzipCompressorOutputStream
				// when that class is present, unlike compress(byte[], ...).
				os = compress(baos, method);
				os.write(testToBytes);
				os.close();

				// The timer stops after close, so the time includes finishing the compressor.
				cEnd = System.currentTimeMillis();

				compressionOutput = baos.toByteArray();

				cLen = compressionOutput.length;

				// The ratio is input over output in integer percent: 3000 bytes compressed to 1000
				// print 300 %.
				System.out.println("\tCompressed from " + iLen + " to " + cLen + " bytes (" + iLen * 100 / cLen + " %) in " + (cEnd - cStart) + " ms");

				// Detection may name a different constant than method, since the first match in
				// enum order wins.
				System.out.println("\tResolved compression to: " + resolveCompressionUsed(compressionOutput));

				dStart = System.currentTimeMillis();
				byte[] decompressed = decompress(compressionOutput, method);
				dLen = decompressed.length;
				dEnd = System.currentTimeMillis();

				// Here the ratio is compressed size over decompressed size: 1000 and 3000 bytes
				// print 33 %.
				System.out.println("\tDecompressed from " + cLen + " to " + dLen + " bytes (" + cLen * 100 / dLen + " %) in " + (dEnd - dStart) + " ms");

				System.out.println("\t\tSizes: " + (iLen == dLen ? "OK" : "FAIL"));
				// Content is compared byte by byte only when the lengths agree, and the comparison
				// stops at the first difference.
				if (iLen == dLen) {
					boolean contentOk = true;
					for (int i = 0; i < iLen; i++) {
						if (testToBytes[i] != decompressed[i]) {
							contentOk = false;
							break;
						}
					}
					System.out.println(contentOk ? "\t\tContent: OK" : "\t\tContent: FAIL");
				}

			} catch (IOException e) {
				// An IOException, such as one from a missing codec class, ends only this method's
				// test, and the loop goes on to the next method.
				System.out.println("\tFAIL: " + e.getMessage());
			}

		}
	}
}
