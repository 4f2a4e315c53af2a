/*
 * Stand-in for the native client library ekmpkcs11_jni and the EKM server behind it (test-only;
 * not the product). What both surfaces share: the life of an operation and its output buffers,
 * and the mapping of failures to PKCS#11 statuses.
 */
package ekm;

import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import ekm.Ekm.Fail;
import ekm.Ekm.Sess;
import ekm.Ops.Op;

final class Io {
	private Io() {
	}

	/** The status for a failure; unexpected ones are printed, as a device log would show them. */
	static int rv(Throwable e) {
		if (e instanceof Fail)
			return ((Fail) e).rv;
		if (e instanceof AEADBadTagException || e instanceof BadPaddingException)
			return Ekm.CKR_ENCRYPTED_DATA_INVALID;
		if (e instanceof IllegalBlockSizeException)
			return Ekm.CKR_DATA_LEN_RANGE;
		if (e instanceof java.security.InvalidKeyException)
			return Ekm.CKR_KEY_SIZE_RANGE;
		if (e instanceof IllegalArgumentException || e instanceof java.security.InvalidAlgorithmParameterException)
			return Ekm.CKR_DATA_INVALID;
		if (e instanceof ClassCastException)
			return Ekm.CKR_ATTRIBUTE_VALUE_INVALID;
		if (e instanceof IndexOutOfBoundsException)
			return Ekm.CKR_ARGUMENTS_BAD; // an offset and length outside the caller's array
		e.printStackTrace();
		return Ekm.CKR_GENERAL_ERROR;
	}

	interface Call {
		long run() throws Exception;
	}

	/** Runs a call; returns {status, value}. */
	static long[] call(Call c) {
		try {
			return new long[] { 0, c.run() };
		} catch (TooSmall e) {
			return new long[] { Ekm.CKR_BUFFER_TOO_SMALL, e.needed };
		} catch (Throwable e) {
			return new long[] { rv(e), 0 };
		}
	}

	static void init(Sess s, String kind, Op op) {
		if (s.ops.containsKey(kind))
			throw new Fail(Ekm.CKR_OPERATION_ACTIVE);
		s.ops.put(kind, op);
	}

	static Op op(Sess s, String kind) {
		Op op = s.ops.get(kind);
		if (op == null)
			throw new Fail(Ekm.CKR_OPERATION_NOT_INITIALIZED);
		return op;
	}

	static byte[] slice(byte[] in, int off, int len) {
		if (in != null && (off < 0 || len < 0 || off > in.length - len))
			throw new Fail(Ekm.CKR_ARGUMENTS_BAD); // copyOfRange would pad with zeros past the end
		return in == null ? new byte[0] : Arrays.copyOfRange(in, off, off + len);
	}

	/** An Update call: gathers the input; the output comes with the last call. */
	static int update(Sess s, String kind, byte[] in, int off, int len, boolean consume) {
		Op op = op(s, kind);
		if (consume)
			op.acc.write(in, off, len);
		return 0;
	}

	/** An encrypt or decrypt Update call: a kept cipher gives its output now, as a token does; the others gather. */
	static long cryptUpdate(Sess s, String kind, byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
		// A failing Update leaves the operation active here; PKCS#11 ends it on any error but
		// CKR_BUFFER_TOO_SMALL.
		Op op = op(s, kind);
		return op.part == null ? update(s, kind, in, off, len, out != null) : op.part.run(slice(in, off, len), out, outOff, false);
	}

	/**
	 * The single-part or Final call: works on all the input given so far. A null output only
	 * asks the length; a too-small one fails with CKR_BUFFER_TOO_SMALL and the length; both keep
	 * the operation active. Any other end, good or bad, ends it.
	 */
	static long finish(Sess s, String kind, byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
		Op op = op(s, kind);
		byte[] data = Ops.concat(op.acc.toByteArray(), slice(in, off, len));
		long n;
		try {
			n = op.part != null ? op.part.run(data, out, outOff, true) : out(op.fn.apply(data), out, outOff);
		} catch (Exception e) {
			if (out == null && kind.equals("decrypt"))
				return data.length; // a length query need not decrypt: the input's length bounds the output
			if (!(e instanceof TooSmall))
				s.ops.remove(kind);
			throw e;
		}
		if (out != null)
			s.ops.remove(kind);
		return n;
	}

	/** Verify or VerifyFinal: CKR_SIGNATURE_INVALID when the signature does not match. */
	static void verify(Sess s, byte[] in, int off, int len, byte[] sig) throws Exception {
		Op op = op(s, "verify");
		s.ops.remove("verify");
		byte[] data = Ops.concat(op.acc.toByteArray(), slice(in, off, len));
		boolean ok;
		try {
			ok = op.vf.verify(data, sig == null ? new byte[0] : sig);
		} catch (java.security.SignatureException | IllegalArgumentException e) {
			ok = false;
		}
		if (!ok)
			throw new Fail(Ekm.CKR_SIGNATURE_INVALID);
	}

	/** CKR_BUFFER_TOO_SMALL that still tells the needed length. */
	static final class TooSmall extends Exception {
		final int needed;

		TooSmall(int needed) {
			super(null, null, false, false);
			this.needed = needed;
		}
	}

	/** Writes a result into an output buffer as finish does, for wrap and the like. */
	static long out(byte[] result, byte[] out, int outOff) throws TooSmall {
		if (out == null)
			return result.length;
		if (out.length - outOff < result.length)
			throw new TooSmall(result.length);
		System.arraycopy(result, 0, out, outOff, result.length);
		return result.length;
	}
}
