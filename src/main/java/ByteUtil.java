/**
 * Byte-array helpers for the save data.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /** Returns the little-endian 16-bit value at data[offset]. */
    static short readShort(byte[] data, int offset) {
        // Both bytes are masked so a high-bit low byte cannot sign-extend into the upper bits. The
        // cast then makes the result signed: bytes FF FF read as -1.
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }
}
