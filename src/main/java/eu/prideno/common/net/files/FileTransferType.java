package eu.prideno.common.net.files;

/**
 * Encoding of the file data in a transfer; the tag is sent on the wire.
 */
public enum FileTransferType {
    Normal("normal"),
    Zip("zip");

    private final String tag;

    FileTransferType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Matching is exact and case-sensitive. An unknown tag, or null, throws
     * IllegalArgumentException.
     */
    public static FileTransferType getByTag(String tag) {
        for (FileTransferType ftt : values()) {
            if (ftt.tag.equals(tag)) {
                return ftt;
            }
        }
        throw new IllegalArgumentException("Unknown file-transfer type: " + tag);
    }
}
