package gaia.cu9.object.server.utils.compression;

/**
 * Identifiers of supported compression methods.
 * <p>
 * Detection compares the magic number of each method with the start of the data, in declaration order;
 * a method without a magic number is never detected.
 * <p>
 * Each identifier has a corresponding implementation (at least) in the Apache Commons Compress package.
 *
 */
public enum CompressionMethod {
	NONE("NONE", "No compression", true, true, true, null, null),
	GZIP("GZIP", "Java's GZIP implementation", true, true, true, new byte[] { 0x1f, (byte) 0x8b }, "gz"),
	DEFLATE("DEFLATE", "Java's DEFLATE (zlib) implementation", true, true, true, new byte[] { 0x78, (byte) 0x9c }, "deflate"),
	BZIP2("BZIP2", "Apache Commons Compression BZIP2 implementation", false, true, true, new byte[] { 'B', 'Z', 'h' }, "bzip2"),
	XZ("XZ", "Apache Commons Compression XZ implementation", false, true, true, new byte[] { (byte) 0xfd, '7', 'z', 'X', 'Z', 0x00 }, "xz"),
	LZMA("LZMA", "Apache Commons Compression LZMA implementation", false, true, false, new byte[] { 0x5d, 0x00, 0x00 }, "lzma"),
	Z("Z", "Apache Commons Compression Z (Unix compress) implementation", false, true, false, new byte[] { 0x1f, (byte) 0x9d }, "z"),
	PACK200("PACK200", "Apache Commons Compression Pack200 implementation (JAR files only)", false, true, false, new byte[] { (byte) 0xca, (byte) 0xfe, (byte) 0xd0, 0x0d }, "pack200"),
	FramedSnappy("FramedSnappy", "Apache Commons Compression framed Snappy implementation", false, true, false, new byte[] { (byte) 0xff, 0x06, 0x00, 0x00, 's', 'N', 'a', 'P', 'p', 'Y' }, "snappy-framed"),
	RawSnappy("RawSnappy", "Apache Commons Compression raw Snappy implementation", false, true, false, null, "snappy-raw");

	private String identifier;
	private String description;
	private boolean internal;
	private boolean canCompress;
	private boolean canDecompress;
	private byte[] magicNumber;
	private String commonsFormatName;

	/**
	 * Creates a new {@link CompressionMethod}.
	 *
	 * @param identifier
	 * @param description
	 * @param internal
	 * @param canDecompress
	 * @param canCompress
	 * @param magicNumber
	 * @param commonsFormatName
	 */
	private CompressionMethod(String identifier, String description, boolean internal, boolean canDecompress, boolean canCompress, byte[] magicNumber, String commonsFormatName) {
		this.identifier = identifier;
		this.description = description;
		this.internal = internal;
		this.canCompress = canCompress;
		this.canDecompress = canDecompress;
		this.magicNumber = magicNumber;
		this.commonsFormatName = commonsFormatName;
	}

	/**
	 * @return Returns the identifier.
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @return Returns true if decompress is supported, false otherwise.
	 */
	public boolean canDecompress() {
		return canDecompress;
	}

	/**
	 * @return Returns true if compress is supported, false otherwise.
	 */
	public boolean canCompress() {
		return canCompress;
	}

	/**
	 * @return Returns true if this method supports autodetection.
	 */
	public boolean supportsAutoDetection() {
		return magicNumber != null;
	}

	/**
	 * @return Returns the magic number of this method.
	 */
	public byte[] getMagicNumber() {
		return magicNumber;
	}

	/**
	 * @return Returns the name of the compression method as used by Apache Commons Compress.
	 */
	public String getCommonsFormatName() {
		return commonsFormatName;
	}

	/**
	 * Returns a {@link CompressionMethod} based on the given String identifier.
	 * @param identifier
	 * @return Returns a {@link CompressionMethod} based on the given String identifier,
	 * 	or {@link #NONE} if no corresponding method was found.
	 */
	public static CompressionMethod fromString(String identifier) {
		for (CompressionMethod method : CompressionMethod.values()) {
			if (method.identifier.equalsIgnoreCase(identifier)) {
				return method;
			}
		}

		// No CompressionMethod was found for the given identifier.
		return NONE;
	}
}
