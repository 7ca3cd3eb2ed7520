package gaia.cu1.tools.util.bit;

/**
 * This class contains bit related utility methods.
 * These methods mainly deal with casting between different
 * interpretations of integer types.
 */
public class BitUtil {

    /**
     * Private constructor; this is a utility class
     */
    private BitUtil() {
    }

    /**
     * Treat the given byte as unsigned and convert it to a short.
     *
     * @param b A byte to convert.
     * @return The unsigned short value corresponding to the given byte.
     */
    public static short unsignedByteToShort(final byte b) {
        // The mask keeps only the low 8 bits, so negative bytes map to 128..255, e.g. (byte) -1
        // gives 255.
        return (short) (b & 0xFF);
    }

    /**
     * Treat the given byte as unsigned and convert it to an integer.
     *
     * @param b A byte to convert.
     * @return The unsigned integer value corresponding to the given byte.
     */
    public static int unsignedByteToInt(final byte b) {
        // Same mask as above; the result is always in 0..255.
        return b & 0xFF;
    }

    /**
     * Treat the given short as unsigned and convert it to an integer.
     *
     * @param s A short to convert.
     * @return The unsigned integer value corresponding to the given short.
     */
    public static int unsignedShortToInt(final short s) {
        // Keeps the low 16 bits, e.g. (short) -1 gives 65535.
        return s & 0xFFFF;
    }

    /**
     * Treat the given integer as unsigned and convert it to a long.
     *
     * @param i An integer to convert.
     * @return The unsigned long value corresponding to the given integer.
     */
    public static long unsignedIntToLong(final int i) {
        // The L suffix makes the mask a long; an int 0xFFFFFFFF would be -1 and keep the sign,
        // whereas here -1 gives 4294967295.
        return i & 0xFFFFFFFFL;
    }

}
