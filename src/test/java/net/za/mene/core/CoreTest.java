/*
 * Checks the core OTP pieces against known answers: code generation for counter and time steps,
 * the SHA-1 digest against the platform's, and the Base32 and hex secret decoders, including
 * inputs they must refuse. Base32 is reached through an AccountForm and Account, so the emulator
 * has to be running before any test.
 */
package net.za.mene.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import net.za.mene.otp.AccountForm;

public class CoreTest {
    private static final byte[] RFC_SECRET = "12345678901234567890".getBytes();

    @BeforeClass
    public static void startEmulator() {
        // The form's lcdui items need the emulator.
        Headless.main(new String[] {"--appclassloader", "system", "net.za.mene.otp.OTPMidlet"});
    }

    /**
     * Decodes through Account's constructor, the same path a typed secret takes; the
     * InputException it throws on bad text reaches the caller unchanged.
     */
    private static byte[] base32(String secret) throws InputException {
        AccountForm form = new AccountForm(null);
        form.secretField.setString(secret);
        return new Account(form).secret;
    }

    @Test
    public void generateCodeMatchesRfcVectors() throws Exception {
        String[] hotp = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        for (int counter = 0; counter < hotp.length; counter++) {
            assertEquals(hotp[counter], Account.generateCode(RFC_SECRET, counter, 6));
        }
        // Each time in seconds is divided by the 30-second step before use, so 59 becomes counter
        // 1 and 1111111109 becomes 37037036.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        // 07081804 keeps its leading zero.
        String[] totp = {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"};
        for (int i = 0; i < times.length; i++) {
            assertEquals(totp[i], Account.generateCode(RFC_SECRET, times[i] / 30, 8));
        }
    }

    @Test
    public void generateCodeHashesKeysLongerThanBlock() throws Exception {
        // A 100-byte key is longer than SHA-1's 64-byte block, so HMAC must hash it first; the
        // platform Mac does that and serves as the reference.
        byte[] key = new byte[100];
        for (int i = 0; i < key.length; i++) key[i] = (byte) i;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(new byte[] {0, 0, 0, 0, 0, 0, 0, 5});
        // Repeats the truncation by hand: the low nibble of the last byte picks an offset, four
        // bytes from there form a big-endian number with the top bit cleared, and that number mod
        // 10^6 gives six digits.
        int o = h[19] & 0xf;
        int expected = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
        assertEquals(expected, Integer.parseInt(Account.generateCode(key, 5, 6)));
    }

    @Test
    public void sha1MatchesFips180() throws Exception {
        String[] messages = {"", "abc", "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"};
        for (int i = 0; i < messages.length; i++) {
            byte[] message = messages[i].getBytes();
            // The platform SHA-1 is the reference; the message string labels any failing case.
            assertArrayEquals(messages[i], MessageDigest.getInstance("SHA-1").digest(message), Sha1.digest(message));
        }
    }

    @Test
    public void base32DecodesEachPadding() throws Exception {
        assertArrayEquals("f".getBytes(), base32("MY======"));
        assertArrayEquals("fo".getBytes(), base32("MZXQ===="));
        assertArrayEquals("foo".getBytes(), base32("MZXW6==="));
        assertArrayEquals("foob".getBytes(), base32("MZXW6YQ="));
        assertArrayEquals("fooba".getBytes(), base32("mzxw 6ytb"));
        // 0 and 1 are read as O and I.
        assertArrayEquals(base32("OI======"), base32("01======"));
    }

    @Test
    public void base32RefusesMalformedInput() {
        // Five characters with no padding, a character outside the Base32 alphabet, and two
        // padding characters, a count no full group can end with.
        String[] bad = {"MZXW6", "MZXW6YT8", "MZXW6Y=="};
        for (int i = 0; i < bad.length; i++) {
            try {
                base32(bad[i]);
                fail(bad[i]);
            } catch (InputException e) {
            }
        }
    }

    @Test
    public void hexDecodesMixedCaseAndRefusesOddLength() throws Exception {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, Hex.decode("0aFF"));
        try {
            Hex.decode("abc");
            fail();
        } catch (InputException e) {
        }
    }
}
