/*
 * Exercises SDEKey and SDESessionKey end to end on two partitions: the default slot and the one
 * named "second", each holding a PRF key generated once in keys(). Most tests loop over both(), so
 * each check runs against either partition's key. The tests cover lookup by label and UID,
 * rekeying, encryption with associated data, one-way tokens, type-, order- and format-preserving
 * transforms, derived session keys, and the raw CryptoExtension functions on in-memory key bytes.
 * All tests share the static keys and the slots' login state, so a test that logs out must log
 * back in before it returns.
 */
package com.evderex.advapi;

import static org.junit.jupiter.api.Assertions.*;

import com.evderex.pkcs11.CKPRFKey;
import com.evderex.pkcs11.CKSecretKey;
import com.evderex.pkcs11.CryptoExtension;
import com.evderex.pkcs11.Slot;
import com.evderex.pkcs11.Utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SDEKeyTest {
	/**
	 * Set once in keys() and read by every test: key lives on the default slot and other on the
	 * slot named second.
	 */
	static SDEKey key, other;

	@BeforeAll
	static void keys() throws Exception {
		// Logs into every slot before any key is generated or looked up.
		for (Slot s : Slot.getList())
			s.login("1234".toCharArray());
		// One key per slot, so tests can check that the same call under different keys gives
		// different output.
		CKPRFKey.generate(Slot.getDefault(), "advapi-sde-main", null);
		CKPRFKey.generate(Slot.find("second"), "advapi-sde-second", null);
		key = SDEKey.findKey("advapi-sde-main");
		// The two-argument findKey takes the partition name first, then the label.
		other = SDEKey.findKey("second", "advapi-sde-second");
	}

	/**
	 * Lets a test run the same checks once per partition.
	 */
	static SDEKey[] both() {
		return new SDEKey[] { key, other };
	}

	@Test
	void a1FindKeyByNameAndUidAndRekey() throws Exception {
		// The same label on both slots: findKey by label alone must resolve to the default slot's
		// object, and the partition-qualified form to the second slot's object.
		CKPRFKey d = CKPRFKey.generate(Slot.getDefault(), "advapi-a1", null);
		CKPRFKey s = CKPRFKey.generate(Slot.find("second"), "advapi-a1", null);
		assertEquals(d.getUID(), SDEKey.findKey("advapi-a1").getUID());
		assertEquals(d.getUID(), SDEKey.findKey(d.getUID()).getUID());
		assertEquals(s.getUID(), SDEKey.findKey("second", "advapi-a1").getUID());
		assertEquals(s.getUID(), SDEKey.findKey("second", s.getUID()).getUID());
		// A lookup that matches nothing gives null rather than an exception, whether the label or
		// the partition is unknown.
		assertNull(SDEKey.findKey("advapi-a1-none"));
		assertNull(SDEKey.findKey("no-such-partition", "advapi-a1"));
		assertNull(SDEKey.findKey("no-such-partition", d.getUID()));
		SDEKey old = SDEKey.findKey("second", "advapi-a1");
		// Ciphertext made before rekeying, used to show that it still decrypts afterwards.
		byte[] ct = old.encrypt(null, "kept".getBytes());
		CKPRFKey n = s.rekey();
		// After rekey the label resolves to the new object n, with s one step back and no key
		// before that.
		SDEKey cur = SDEKey.findKey("second", "advapi-a1");
		assertEquals(n.getUID(), cur.getUID());
		assertEquals(s.getUID(), cur.getPreviousKey().getUID());
		assertNull(cur.getPreviousKey().getPreviousKey());
		// ct begins with s's UID rather than n's, as a2 checks for any ciphertext, yet decrypting
		// through cur still returns the plaintext.
		assertArrayEquals("kept".getBytes(), cur.decrypt(null, ct));
	}

	@Test
	void a2EncryptDecryptWithAad() throws Exception {
		byte[] aad = "row 7".getBytes();
		for (SDEKey k : both())
			for (byte[] in : new byte[][] { new byte[0], "secret".getBytes(), new byte[100] }) {
				byte[] ct = k.encrypt(aad, in);
				// The overhead is a fixed 36 bytes whatever the input: 8 for the UID prefix plus
				// 28 more. An empty input gives 36 bytes and "secret" gives 42.
				assertEquals(8 + 16 + in.length + 12, ct.length);
				assertEquals(k.getUID(), Utils.bytesToUID(ct, 0));
				// Encrypting the same input twice gives different bytes, so each call is
				// randomized, and decryption must still return the input.
				assertFalse(Arrays.equals(ct, k.encrypt(aad, in)));
				assertArrayEquals(in, k.decrypt(aad, ct));
				// Changing the associated data makes decryption fail with SecurityException, so
				// the AAD is bound to the ciphertext.
				assertThrows(SecurityException.class, () -> k.decrypt("row 8".getBytes(), ct));
			}
	}

	@Test
	void a3OneWayTokens() throws Exception {
		byte[] a = "alice".getBytes(), b = "bob".getBytes();
		// encryptPRF is deterministic and returns 32 bytes, and its output changes with the input,
		// with the tweak string and with the key.
		byte[] t = key.encryptPRF("t", a);
		assertEquals(32, t.length);
		assertArrayEquals(t, key.encryptPRF("t", a));
		assertFalse(Arrays.equals(t, key.encryptPRF("t", b)));
		assertFalse(Arrays.equals(t, key.encryptPRF("u", a)));
		assertFalse(Arrays.equals(t, other.encryptPRF("t", a)));
		// A null tweak gives the same output as an empty one.
		assertArrayEquals(key.encryptPRF("", a), key.encryptPRF(null, a));
		// A one-way session key with the same tweak reproduces key.encryptPRF, rendered as a
		// string by SDEUtils.bytesToStringTP.
		SDESessionKey sk = key.generateSessionKey(SDEKey.PURPOSE_ONE_WAY, "t");
		String s = sk.encryptPRF("alice");
		assertEquals(s, sk.encryptPRF("alice"));
		assertEquals(SDEUtils.bytesToStringTP(t), s);
		assertNotEquals(s, sk.encryptPRF("bob"));
		sk.destroy();
	}

	@Test
	void a4TypePreserving() throws Exception {
		for (SDEKey k : both()) {
			// Lengths 1, 5, 16 and 33 are tested, and the output length must equal the input
			// length for each one.
			for (int n : new int[] { 1, 5, 16, 33 }) {
				byte[] in = new byte[n];
				// The Random is seeded with the length, so the inputs are the same on every run.
				new Random(n).nextBytes(in);
				byte[] c = k.encryptTypePreserving("t", in);
				assertEquals(n, c.length);
				if (n > 1) // a keyed permutation of one byte leaves 1 in 256 inputs as they are
					assertFalse(Arrays.equals(in, c));
				assertArrayEquals(in, k.decryptTypePreserving("t", c));
			}
			for (String in : new String[] { "Hello, World!", "Zürich 2024" }) {
				String c = k.encryptTypePreserving("t", in);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			for (long in : new long[] { 0, -42, Long.MAX_VALUE }) {
				long c = k.encryptTypePreserving("t", in);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			for (int in : new int[] { 7, -7 }) {
				int c = k.encryptTypePreserving("t", in);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			for (short in : new short[] { 300, -300 }) {
				short c = k.encryptTypePreserving("t", in);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			for (float in : new float[] { 1.5f, -0.25f }) {
				float c = k.encryptTypePreserving("t", in);
				// The values are compared by raw bits, so any change to the encoding counts and
				// not only a change of numeric value.
				assertNotEquals(Float.floatToRawIntBits(in), Float.floatToRawIntBits(c));
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			for (double in : new double[] { Math.PI, -1e300 }) {
				double c = k.encryptTypePreserving("t", in);
				assertNotEquals(Double.doubleToRawLongBits(in), Double.doubleToRawLongBits(c));
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			// A boolean has only two values, so under one tweak the mapping could leave both
			// unchanged. Trying 40 tweaks and requiring at least one flip checks that the mapping
			// is not the identity under all of them, while each round trip must still hold.
			boolean flipped = false;
			for (int i = 0; i < 40; i++)
				for (boolean in : new boolean[] { false, true }) {
					boolean c = k.encryptTypePreserving("b" + i, in);
					flipped |= c != in;
					assertEquals(in, k.decryptTypePreserving("b" + i, c));
				}
			assertTrue(flipped);
			for (Date in : new Date[] { Date.valueOf("1999-12-31"), Date.valueOf("2024-02-29"), Date.valueOf("1960-05-17") }) {
				Date c = k.encryptTypePreserving("t", in);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			for (Time in : new Time[] { Time.valueOf("00:01:00"), Time.valueOf("13:45:00") }) {
				Time c = k.encryptTypePreserving("t", in);
				// Times are compared through toString, so only the hh:mm:ss text is checked.
				assertNotEquals(in.toString(), c.toString());
				assertEquals(in.toString(), k.decryptTypePreserving("t", c).toString());
			}
			for (Timestamp in : new Timestamp[] { Timestamp.valueOf("1970-01-02 03:04:05.006"), Timestamp.valueOf("2024-03-15 10:20:30.123"),
					Timestamp.valueOf("1960-05-17 08:09:10.011") }) {
				Timestamp c = k.encryptTypePreserving("t", in);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			for (BigDecimal in : new BigDecimal[] { new BigDecimal("12.34"), new BigDecimal("-98765.4321"), new BigDecimal("79228162514264337593543950335") }) {
				BigDecimal c = k.encryptTypePreserving("t", in);
				assertNotEquals(in, c);
				// Scale and sign survive encryption, so only the digits may change.
				assertEquals(in.scale(), c.scale());
				assertEquals(in.signum(), c.signum());
				assertEquals(in, k.decryptTypePreserving("t", c));
			}
			// One more than the largest value accepted above is refused with SecurityException,
			// which marks the top of the supported range.
			assertThrows(SecurityException.class, () -> k.encryptTypePreserving("t", new BigDecimal("79228162514264337593543950336")));
			byte[] blob = "blob content".getBytes();
			// Blob and Clob results come back as new objects, and their contents are read out with
			// JDBC's one-based offsets.
			byte[] cb = k.encryptTypePreserving("t", new SerialBlob(blob)).getBytes(1, blob.length);
			assertFalse(Arrays.equals(blob, cb));
			assertArrayEquals(blob, k.decryptTypePreserving("t", new SerialBlob(cb)).getBytes(1, blob.length));
			String clob = "clob text 42";
			String cc = k.encryptTypePreserving("t", new SerialClob(clob.toCharArray())).getSubString(1, clob.length());
			assertNotEquals(clob, cc);
			assertEquals(clob, k.decryptTypePreserving("t", new SerialClob(cc.toCharArray())).getSubString(1, clob.length()));
		}
	}

	@Test
	void a5OrderPreserving() throws Exception {
		for (SDEKey k : both()) {
			for (String in : new String[] { "apple", "Zoë" }) {
				// Both inputs give 40 characters at width 16 although their lengths differ.
				String c = k.encryptOrderPreserving("t", in, 16);
				assertEquals(2 * (16 + 4), c.length());
				assertEquals(in, k.decryptOrderPreserving("t", c));
			}
			for (int in : new int[] { Integer.MIN_VALUE, -1, 0, 99 }) {
				long c = k.encryptOrderPreserving("t", in);
				// The int is encrypted to a long, and the ciphertext is compared against the
				// widened input.
				assertNotEquals((long) in, c);
				assertEquals(in, k.decryptOrderPreserving("t", c));
			}
			for (short in : new short[] { -5, 5 })
				assertEquals(in, (short) k.decryptOrderPreserving("t", k.encryptOrderPreserving("t", in)));
			// The two timestamps differ only in the last nanosecond digit, so String compareTo on
			// their ciphertexts must keep order at nanosecond resolution.
			Timestamp a = Timestamp.valueOf("2024-03-15 10:20:30.123456789"), b = Timestamp.valueOf("2024-03-15 10:20:30.123456790");
			String ca = k.encryptOrderPreserving("t", a), cb = k.encryptOrderPreserving("t", b);
			assertTrue(ca.compareTo(cb) < 0);
			assertEquals(a, k.decryptOrderPreservingTS("t", ca));
			assertEquals(b, k.decryptOrderPreservingTS("t", cb));
			// A string that cannot be a ciphertext, here a short one, is rejected with
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> k.decryptOrderPreserving("t", "abc"));
		}
	}

	@Test
	void a6FormatPreserving() throws Exception {
		for (SDEKey k : both()) {
			for (String in : new String[] { "john.doe@example.com", "a1@mail.co.uk" }) {
				// The third argument bounds the length, and the last assertion of the loop shows
				// that an address too long for its bound is refused.
				String c = k.encryptEMailAddress("t", in, 20);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptEMailAddress("t", c));
			}
			for (String in : new String[] { "4111 1111 1111 1111", "5500-0000-0000-0004" }) {
				String c = k.encryptCreditCard("t", in);
				assertNotEquals(in, c);
				assertEquals(in, k.decryptCreditCard("t", c));
			}
			String cardFormat = "[0-9]{4}/[0-9]{4}/[0-9]{4}/[0-9]{4}", card = "4012/8888/8888/1881";
			String cc = k.encryptCreditCard("t", card, cardFormat);
			assertNotEquals(card, cc);
			assertEquals(card, k.decryptCreditCard("t", cc, cardFormat));
			// With a null pattern both the parenthesized and the dashed form round-trip, while the
			// dotted form is given its own regular expression.
			String[][] phones = { { "(212) 555-0123", null }, { "1-212-555-0123", null }, { "212.555.0123", "[0-9]{3}\\.[0-9]{3}\\.[0-9]{4}" } };
			for (String[] p : phones) {
				String c = k.encryptUSPhone("t", p[0], p[1]);
				assertNotEquals(p[0], c);
				assertEquals(p[0], k.decryptUSPhone("t", c, p[1]));
			}
			String[][] ssns = { { "123-45-6789", null }, { "123456789", "[0-9]{9}" } };
			for (String[] p : ssns) {
				String c = k.encryptSSN("t", p[0], p[1]);
				assertNotEquals(p[0], c);
				assertEquals(p[0], k.decryptSSN("t", c, p[1]));
			}
			assertThrows(SecurityException.class, () -> k.encryptEMailAddress("t", "much.too.long.local.part@example.com", 10));
		}
	}

	@Test
	void a7SessionKeys() throws Exception {
		for (SDEKey k : both()) {
			SDESessionKey sp = k.generateSessionKey(SDEKey.PURPOSE_SP_ENC, "t");
			SDESessionKey op = k.generateSessionKey(SDEKey.PURPOSE_OP_ENC, "t");
			SDESessionKey cc = k.generateSessionKey(SDEKey.PURPOSE_CREDIT_CARD_ENC, "t");
			// again has the same purpose and tweak as sp, so it must carry identical key material:
			// session keys are derived, not random.
			SDESessionKey again = k.generateSessionKey(SDEKey.PURPOSE_SP_ENC, "t");
			assertEquals(32, sp.getKeyMaterial().length);
			assertFalse(Arrays.equals(sp.getKeyMaterial(), op.getKeyMaterial()));
			assertArrayEquals(sp.getKeyMaterial(), again.getKeyMaterial());
			// Each session key reproduces the matching SDEKey call with tweak "t", so it is
			// equivalent to the key plus the purpose plus the tweak.
			assertEquals(k.encryptTypePreserving("t", 12345L), sp.encryptTypePreserving(12345L));
			assertEquals(12345L, sp.decryptTypePreserving(sp.encryptTypePreserving(12345L)));
			assertEquals(k.encryptOrderPreserving("t", 7), op.encryptOrderPreserving(7));
			assertEquals(7, op.decryptOrderPreserving(op.encryptOrderPreserving(7)));
			assertEquals(k.encryptCreditCard("t", "4111111111111111"), cc.encryptCreditCard("4111111111111111"));
			for (SDESessionKey sk : new SDESessionKey[] { sp, op, cc, again }) {
				CKSecretKey sec = sk.secretKey;
				long uid = sec.getUID();
				assertNotNull(CKSecretKey.find(sec.getSlot(), uid));
				// Calling destroy twice in a row does not throw, and afterwards the token object
				// can no longer be found in its slot.
				sk.destroy();
				sk.destroy();
				assertNull(CKSecretKey.find(sec.getSlot(), uid));
			}
		}
		// After logout the default slot's key fails with SecurityException. Logging in again in
		// finally keeps the slot usable for tests that run later.
		Slot.getDefault().logout();
		try {
			assertThrows(SecurityException.class, () -> key.encryptPRF("t", new byte[] { 1 }));
		} finally {
			Slot.getDefault().login("1234".toCharArray());
		}
	}

	@Test
	void a8CryptoExtensionOnRawKeys() throws Exception {
		// Two 32-byte keys come from fixed seeds, so every run uses the same raw keys.
		byte[][] keys = { new byte[32], new byte[32] };
		new Random(8).nextBytes(keys[0]);
		new Random(9).nextBytes(keys[1]);
		for (byte[] raw : keys) {
			for (String in : new String[] { "Card 1234-5678", "Grüße" }) {
				byte[] p = in.getBytes(StandardCharsets.UTF_16BE);
				// Format-preserving encryption over UTF-16BE bytes keeps the length, including for
				// non-ASCII characters.
				byte[] c = CryptoExtension.encryptFPE(0, "UTF-16BE".toCharArray(), 0, raw, p);
				assertEquals(p.length, c.length);
				assertFalse(Arrays.equals(p, c));
				assertArrayEquals(p, CryptoExtension.decryptFPE(0, "UTF-16BE".toCharArray(), raw, c));
			}
			for (byte[] p : new byte[][] { "ab".getBytes(), "twelve bytes".getBytes() }) {
				byte[] c = CryptoExtension.encryptSPE(raw, p, 0);
				assertEquals(p.length, c.length);
				assertFalse(Arrays.equals(p, c));
				assertArrayEquals(p, CryptoExtension.decryptSPE(raw, c, 0));
			}
			// Two four-byte inputs one apart, whose 8-byte ciphertexts must compare in the same
			// order as unsigned bytes.
			byte[] lo = { 0, 0, 1, 0 }, hi = { 0, 0, 1, 1 };
			byte[] cl = CryptoExtension.encryptOPE(raw, lo), ch = CryptoExtension.encryptOPE(raw, hi);
			assertEquals(8, cl.length);
			assertTrue(Arrays.compareUnsigned(cl, ch) < 0);
			assertArrayEquals(lo, CryptoExtension.decryptOPE(raw, cl));
			assertArrayEquals(hi, CryptoExtension.decryptOPE(raw, ch));
			// Flipping the lowest bit of the last byte makes the ciphertext invalid, and
			// decryptOPE answers null rather than throwing.
			cl[7] ^= 1;
			assertNull(CryptoExtension.decryptOPE(raw, cl));
		}
	}

	@Test
	void orderPreservingCiphertextsSortLikePlaintexts() throws Exception {
		Random r = new Random(5);
		// The list holds the extremes and the neighbours of zero plus 20 seeded random ints, then
		// is sorted. Equal neighbours are skipped below because strict ordering cannot hold for
		// them.
		List<Integer> ints = new ArrayList<>(List.of(Integer.MIN_VALUE, -65536, -1, 0, 1, 65536, Integer.MAX_VALUE));
		for (int i = 0; i < 20; i++)
			ints.add(r.nextInt());
		ints.sort(null);
		List<String> strs = new ArrayList<>(List.of("", "a", "aa", "ab", "b", "ba", "zzz", "Zoo", "0", "é"));
		// Natural String order is by UTF-16 code unit, so "Zoo" sorts before "a" and "é" comes
		// last, and the ciphertexts at width 8 must keep that order.
		strs.sort(null);
		for (SDEKey k : both()) {
			for (int i = 1; i < ints.size(); i++)
				if (!ints.get(i - 1).equals(ints.get(i)))
					assertTrue(k.encryptOrderPreserving("o", ints.get(i - 1)) < k.encryptOrderPreserving("o", ints.get(i)), ints.get(i - 1) + " < " + ints.get(i));
			for (int i = 1; i < strs.size(); i++)
				assertTrue(k.encryptOrderPreserving("o", strs.get(i - 1), 8).compareTo(k.encryptOrderPreserving("o", strs.get(i), 8)) < 0, strs.get(i - 1) + " < " + strs.get(i));
		}
	}

	@Test
	void checksRejectBadInput() throws Exception {
		// Seven bytes is shorter than the UID prefix. The second input carries the key's real UID
		// but is only 35 bytes, one short of the 36 bytes an empty plaintext produces in a2.
		assertThrows(SecurityException.class, () -> key.decrypt(null, new byte[7]));
		assertThrows(SecurityException.class, () -> key.decrypt(null, Arrays.copyOf(Utils.uidToBytes(key.getUID()), 8 + 27)));
		// A session key made for the SP purpose refuses the operations of the other purposes with
		// IllegalArgumentException.
		SDESessionKey sp = key.generateSessionKey(SDEKey.PURPOSE_SP_ENC, "t");
		assertThrows(IllegalArgumentException.class, () -> sp.encryptPRF("x"));
		assertThrows(IllegalArgumentException.class, () -> sp.encryptOrderPreserving(1));
		assertThrows(IllegalArgumentException.class, () -> sp.encryptCreditCard("4111111111111111"));
		assertThrows(IllegalArgumentException.class, () -> sp.encryptTypePreserving("x", true));
		sp.destroy();
	}
}
