/*
 * Holds one one-time-password account and turns it into codes and stored bytes. generateCode
 * builds an HMAC-SHA1 with Sha1 over the 8-byte big-endian moving factor, then truncates the hash
 * to a decimal code. The form constructor and readForm decode the user's secret from base32, hex
 * or plain text. The byte-array constructor and serialize read and write the same fixed field
 * order for the record store. recordId stays -1 until the store assigns one, and readForm uses
 * that value to decide whether a secret must be read.
 */
package net.za.mene.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.za.mene.otp.AccountForm;

 // a stored account
// serialization version 1
public class Account {
    /**
     * -1 for an account not yet stored; AccountStore.save replaces it with the id the record store
     * hands back.
     */
    public int recordId;

    public String name;
    /**
     * 0 selects time-based codes and 1 counter-based codes, matching the order of the form's
     * scheme choices.
     */
    public byte scheme;

    /**
     * Raw key bytes fed to the HMAC.
     */
    public byte[] secret;

    /**
     * Moving factor for the counter scheme, raised by one after each code is shown.
     */
    public int counter;

    /**
     * Length of a time step in seconds; digits is the number of decimal digits in each code.
     */
    public short interval;
    public byte digits;

    /** Generate code with passed secret key and movingFactor and return digits as a string */
    public static String generateCode(byte[] secret, long movingFactor, int digits) {

        // The moving factor is split big-endian into eight bytes, most significant first, so a
        // value of 1 gives seven zero bytes and then 0x01.
        byte[] movingData = new byte[8];
        movingData[0] = (byte) (((movingFactor >> 56) & 0xff));
        movingData[1] = (byte) (((movingFactor >> 48) & 0xff));
        movingData[2] = (byte) (((movingFactor >> 40) & 0xff));
        movingData[3] = (byte) (((movingFactor >> 32) & 0xff));
        movingData[4] = (byte) (((movingFactor >> 24) & 0xff));
        movingData[5] = (byte) (((movingFactor >> 16) & 0xff));
        movingData[6] = (byte) (((movingFactor >> 8) & 0xff));
        movingData[7] = (byte) ((movingFactor & 0xff));

        // Step 2 - Generate a hash using HMAC-SHA1 with the secret and the movingFactor

        // padding and xor to secret key, 1st part
        int blockSize = 64;
        byte[] k = secret;
        byte[] opad = new byte[blockSize + 20];
        byte[] ipad = new byte[blockSize + movingData.length];
        // Keys longer than the 64-byte block are replaced by their 20-byte hash, and shorter ones
        // are zero-padded below.
        if (k.length > blockSize) {
            k = Sha1.digest(k);
        }

        byte[] key = new byte[blockSize];
        if (k.length<blockSize) {
            System.arraycopy(k, 0, key, 0, k.length);
            for(int i=k.length;i<blockSize;i++){
                key[i] = (byte)0;
            }
        } else {
            for(int i=0;i<blockSize;i++){
                key[i] = k[i];
            }
        }
        // ipad and opad carry the key xored with 0x36 and 0x5C in their first 64 bytes. ipad then
        // gets the 8 message bytes and opad the 20-byte inner hash, so the outer hash runs over 84
        // bytes.
        for (int l = 0; l < blockSize; ++l)
        {
            ipad[l] = (byte)(key[l] ^ 0x36);
            opad[l] = (byte)(key[l] ^ 0x5C);
        }
        // message data
        System.arraycopy(movingData, 0, ipad, blockSize, movingData.length);

        byte[] theHash = Sha1.digest(ipad);
        // opad
        System.arraycopy(theHash, 0, opad, blockSize, 20);
        // final hash
        theHash = Sha1.digest(opad);

        // Step 3 - Use dynamic truncation to get a 4-byte string
        int offset = theHash[theHash.length - 1] & 0xf;
        // The low nibble of the last hash byte gives an offset from 0 to 15, so bytes offset to
        // offset+3 always fall inside the 20-byte hash. Masking the first byte with 0x7f clears
        // the sign bit and keeps binary non-negative.
        int binary = ((theHash[offset] & 0x7f) << 24)
                | ((theHash[offset + 1] & 0xff) << 16)
                | ((theHash[offset + 2] & 0xff) << 8)
                | (theHash[offset + 3] & 0xff);

        // Step 4 - use last N (digit-length) digits as OTP
        int otp = binary;
        // digitsPower is 10^digits, e.g. binary 1357872921 at 6 digits gives 1357872921 % 1000000
        // = 872921.
        int digitsPower = 1;
        for (int i = 0; i < digits; i++) {
            digitsPower *= 10;
        }
        otp = otp % digitsPower;
        String result = Integer.toString(otp);
        // Left-pads with zeros to the requested width, so 4321 at 6 digits becomes "004321".
        while (result.length() < digits) {
            result = "0" + result;
        }

        return result;
    }

    public Account() {
    }

    // create new account from form
    public Account(AccountForm form) throws InputException {
        // Marks the account as new, so readForm always decodes a secret and save adds a record.
        recordId = -1;
        readForm(form);
    }

    public void readForm(AccountForm form) throws InputException {
        name = form.nameField.getString();
        scheme = (byte)form.schemeChoice.getSelectedIndex();
        // When editing, an empty secret field keeps the stored secret, because fillForm never
        // fills that field; new accounts always decode one.
        if (recordId < 0 || form.secretField.size() > 0) {
            if (form.formatChoice.getSelectedIndex() == 0) {
                // Format 0 is base32. Spaces are stripped before the length check, so input typed
                // in spaced groups is accepted.
                String secretStringBase32 = removeChars(form.secretField.getString(), " ");
                String secretString = secretStringBase32.toUpperCase();
                if (secretString.length() % 8 != 0)
                    throw new InputException("Input length must be a multiple of 8.");
                // The alphabet has no 0 or 1, so these are read as the letters O and I.
                secretString = secretString.replace('0', 'O');
                secretString = secretString.replace('1', 'I');
                // Every 8 characters hold 40 bits, or 5 bytes, and padding then trims the count:
                // 16 characters with the first '=' at index 10 give p = 6 and l = 10 - 4 = 6
                // bytes.
                int l = secretString.length() / 8 * 5;
                // number of trailing characters from the first padding character on
                int p = secretString.length() - secretString.indexOf('=');
                if (secretString.indexOf('=') < 0) {
                    p = 0;
                } else {
                    // Only 1, 3, 4 or 6 padding characters leave whole bytes in the last group, so
                    // any other nonzero count is rejected.
                    if (p == 1) l -= 1;
                    else if (p == 3) l -= 2;
                    else if (p == 4) l -= 3;
                    else if (p == 6) l -= 4;
                    else throw new InputException("Invalid number of padding characters.");
                }
                byte[] secretTemp = new byte[l];
                long quintet = 0;
                int shift = 35;
                int byteIx = 0;
                // Each character adds 5 bits to a 40-bit group, starting at bit 35. Once 8
                // characters are in (shift drops below zero), or the last data character is
                // reached, the group is written as up to 5 big-endian bytes capped at l, and a new
                // group starts.
                for (int q = 0; q < secretString.length() - p; q++) {
                    long b = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(secretString.charAt(q));
                    if (b < 0) throw new InputException("Invalid character '" + secretString.charAt(q) + "' at position " + q + ".");
                    quintet = quintet + (b << shift);
                    shift -= 5;
                    if (shift < 0 || q == secretString.length() - 1 - p) {
                        for (int i = byteIx; i < byteIx + 5 && i < l; i++) secretTemp[i] = (byte)((quintet >> ((4 + byteIx - i) * 8)) & 0xff);
                        byteIx += 5;
                        quintet = 0;
                        shift = 35;
                    }
                }
                secret = secretTemp;
            } else if (form.formatChoice.getSelectedIndex() == 1) {
                String secretStringHex = removeChars(form.secretField.getString(), " ");
                secret = Hex.decode(secretStringHex);
            } else if (form.formatChoice.getSelectedIndex() == 2) {
                // Format 2 takes the text as typed, encoded with the platform's default charset.
                String secretStringASCII = form.secretField.getString();
                secret = secretStringASCII.getBytes();
            }
        }
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric field, and the
        // casts keep only the low 16 bits of the interval and the low 8 bits of digits.
        counter = Integer.parseInt(form.counterField.getString());
        interval = (short)Integer.parseInt(form.intervalField.getString());
        digits = (byte)Integer.parseInt(form.digitsField.getString());
    }

    // deserialize
    public Account(int recordId, byte[] data) throws IOException {
        // Fields are read in exactly the order serialize writes them, and the leading version byte
        // is read but not checked.
        this.recordId = recordId;

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readByte(); // version
        this.name = in.readUTF();
        this.scheme = in.readByte();
        // The secret length sits as a 16-bit value just before the key bytes.
        int secretLength = in.readShort();
        this.secret = new byte[secretLength];
        in.read(this.secret, 0, secretLength);
        this.counter = in.readInt();
        this.interval = in.readShort();
        this.digits = in.readByte();
    }

    // serialize
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1); // version. increment if changing anything!
        out.writeUTF(name);
        out.writeByte(scheme);
        // The length prefix lets the reader size the secret array before reading the key.
        out.writeShort(secret.length);
        out.write(secret, 0, secret.length);
        out.writeInt(counter);
        out.writeShort(interval);
        out.writeByte(digits);
        return bytes.toByteArray();
    }

    // remove all exclChars from string
    private static String removeChars(String source, String exclChars) {
        // Copies every character not found in exclChars, so passing " " strips all spaces.
        StringBuffer dest = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            if (exclChars.indexOf(source.charAt(i)) < 0) dest.append(source.charAt(i));
        }
        return dest.toString();
    }
}
