/*
 * Decodes a hex string into bytes, two characters per byte with the high nibble first. Upper and
 * lower case are both accepted, and an odd length or a non-hex character raises InputException.
 */
package net.za.mene.core;

public final class Hex {
    private static final String alphabet = "0123456789abcdef";

    public static byte[] decode(String hexStr) throws InputException {
        if (hexStr.length() % 2 != 0)
            throw new InputException("Input length must be a multiple of 2.");
        String str = hexStr.toLowerCase();
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = alphabet.indexOf(str.charAt(i << 1));
            int low = alphabet.indexOf(str.charAt((i << 1) + 1));
            if (high < 0 || low < 0)
                throw new InputException("Invalid character in hex input.");
            // For example, the characters 'a' and 'f' give (10 << 4) | 15 = 0xAF.
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
