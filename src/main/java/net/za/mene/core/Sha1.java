/*
 * Computes a SHA-1 digest in plain Java. digest packs the input big-endian into 32-bit words and
 * appends the 0x80 marker and the bit length. It then runs each 16-word block through 80 rounds,
 * and the five state words become the 20-byte result.
 */
package net.za.mene.core;

public final class Sha1 {
    private static int rotateLeft(int x, int n) { return (x << n) | (x >>> (32 - n)); }
    private static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        result[0] = (byte)(i >>> 24);
        result[1] = (byte)(i >> 16);
        result[2] = (byte)(i >> 8);
        result[3] = (byte)i;
        return result;
    }

    // SHA-1 digest of the given bytes
    public static byte[] digest(byte[] mdata) {
        // Rounds up to whole 16-word blocks, leaving room for the marker byte and the 8-byte
        // length: 72 input bytes give ((80 >> 6) + 1) << 4 = 32 words, which is two blocks.
        int[] data = new int[((mdata.length + 8) >> 6) + 1 << 4];
        int mi;
        for (mi = 0; mi < mdata.length; mi++) {
            data[mi >> 2] |= (mdata[mi] & 0xff) << (24 - ((mi % 4) << 3));
        }
        data[mi >> 2] |= 0x80 << (24 - ((mi % 4) << 3));
        // Only the low 32 bits of the bit length are written, into the final word.
        data[data.length - 1] = mdata.length << 3;

        int[] w = new int[80];
        int h0 = 0x67452301, h1 = 0xefcdab89, h2 = 0x98badcfe, h3 = 0x10325476, h4 = 0xc3d2e1f0;

        for (int j = 0; j < data.length; j += 16) {
            // h0 to h4 act as the working registers during the rounds, while a to e hold the
            // block's starting values, which are added back after round 80.
            int a = h0, b = h1, c = h2, d = h3, e = h4;

            for (int i = 0; i < 80; i++) {
                // The first 16 words come from the block, and each later word is the rotated xor
                // of four earlier ones.
                w[i] = i < 16 ? data[j + i] : rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
                int t = rotateLeft(h0, 5) + h4 + w[i] +
                        (i < 20 ? 0x5A827999 + ((h1 & h2) | (~h1 & h3)) :
                                i < 40 ? 0x6ED9EBA1 + (h1 ^ h2 ^ h3) :
                                        i < 60 ? 0x8F1BBCDC + ((h1 & h2) | (h1 & h3) | (h2 & h3)) :
                                                0xCA62C1D6 + (h1 ^ h2 ^ h3));
                h4 = h3;
                h3 = h2;
                h2 = rotateLeft(h1, 30);
                h1 = h0;
                h0 = t;
            }

            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
            h4 += e;
        }

        byte[] result = new byte[20];
        System.arraycopy(intToBytes(h0), 0, result, 0, 4);
        System.arraycopy(intToBytes(h1), 0, result, 4, 4);
        System.arraycopy(intToBytes(h2), 0, result, 8, 4);
        System.arraycopy(intToBytes(h3), 0, result, 12, 4);
        System.arraycopy(intToBytes(h4), 0, result, 16, 4);
        return result;
    }
}
