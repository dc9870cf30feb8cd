package gaia.cu9.object.server.utils.compression;

/**
 * Identifiers of supported archive formats.
 * <p>
 * The compressed streams are just that and generally do not indicate the compression format and/or archive format of the compressed stream itself.
 * <p>
 * Each identifier has a corresponding implementation (at least) in the Apache Commons Compress package.
 *
 */
public enum ArchiveFormat {
	NONE("NONE", "No archive", true, true, true, null, null),
	AR("AR", "Apache Commons Compression AR archive implementation", false, true, true, new byte[] { '!', '<', 'a', 'r', 'c', 'h', '>', '\n' }, "ar"),
	ARJ("ARJ", "Apache Commons Compression ARJ archive implementation", false, true, false, new byte[] { 0x60, (byte) 0xea }, "arj"),
	CPIO("CPIO", "Apache Commons Compression CPIO implementation", false, true, true, new byte[] { '0', '7', '0', '7', '0' }, "cpio"),
	DUMP("DUMP", "Apache Commons Compression DUMP archive implementation", false, true, false, new byte[] {  }, "dump"),
	ZIP("ZIP", "Java's ZIP implementation", true, true, true, new byte[] { 'P', 'K', 0x03, 0x04 }, "zip"),
	JAR("JAR", "Java's JAR implementation", true, true, true, new byte[] { 'P', 'K', 0x03, 0x04 }, "jar"),
	SevenZip("7z", "Apache Commons Compression 7z archive implementation", false, true, true, new byte[] { '7', 'z', (byte) 0xbc, (byte) 0xaf, 0x27, 0x1c }, "7z"),
	TAR("TAR", "Apache Commons Compression TAR implementation", false, true, true, new byte[] {  }, "tar"),
	RAR("RAR", "RAR archive format (only for detection)", false, false, false, new byte[] { 'R', 'a', 'r', '!', 0x1a, 0x07 }, null);

	private String identifier;
	private String description;
	private boolean internal;
	private boolean canCompress;
	private boolean canDecompress;
	private byte[] magicNumber;
	private String commonsFormatName;

	/**
	 * Creates a new {@link ArchiveFormat}.
	 *
	 * @param identifier
	 * @param description
	 * @param internal
	 * @param canDecompress
	 * @param canCompress
	 * @param magicNumber
	 * @param commonsFormatName
	 */
	private ArchiveFormat(String identifier, String description, boolean internal, boolean canDecompress, boolean canCompress, byte[] magicNumber, String commonsFormatName) {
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
	 * Returns a description of the format.
	 * @return a description of the format
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns true if this format is implemented with Java API,
	 * false otherwise.
	 * @return true if this format is implemented with Java API,
	 * 	false otherwise
	 */
	public boolean isSupportedInternally() {
		return internal;
	}
	
	/**
	 * @return Returns true if decompress is supported, false otherwise.
	 */
	public boolean canRead() {
		return canDecompress;
	}

	/**
	 * @return Returns true if compress is supported, false otherwise.
	 */
	public boolean canWrite() {
		return canCompress;
	}

	/**
	 * @return Returns true if this scheme supports autodetection.
	 */
	public boolean supportsAutoDetection() {
		if (magicNumber != null) return true;
		return false;
	}

	/**
	 * @return Returns the magic number of this scheme.
	 */
	public byte[] getMagicNumber() {
		return magicNumber;
	}

	/**
	 * @return Returns the name of the archive format as used by Apache Commons Compress.
	 */
	public String getCommonsFormatName() {
		return commonsFormatName;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return identifier;
	}
	
	/**
	 * Returns a {@link ArchiveFormat} based on the given String identifier.
	 * @param identifier
	 * @return Returns a {@link ArchiveFormat} based on the given String identifier,
	 * 	or {@link #NONE} if no corresponding format was found.
	 */
	public static ArchiveFormat fromString(String identifier) {
		for (ArchiveFormat scheme : ArchiveFormat.values()) {
			if (scheme.identifier.equalsIgnoreCase(identifier)) {
				return scheme;
			}
		}
		
		// No ArchiveFormat was found for the given identifier.
		return NONE;
	}
}
