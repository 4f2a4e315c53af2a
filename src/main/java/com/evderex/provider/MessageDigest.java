package com.evderex.provider;

import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;

/**
 * Digests are registered whatever the token offers and the PKCS#11 layer has no digest call, so
 * each one hands on to the JDK's SUN provider.
 */
public class MessageDigest extends MessageDigestSpi
{
	private final java.security.MessageDigest md;

	/**
	 * ProviderException is unchecked, so the nested no-argument constructors need to declare
	 * nothing.
	 */
	MessageDigest(String algorithm)
	{
		try
		{
			// The provider is pinned to SUN. A plain lookup could land back on this provider's own
			// registration of the same digest.
			md = java.security.MessageDigest.getInstance(algorithm, "SUN");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ProviderException(e);
		}
		catch (NoSuchProviderException e)
		{
			throw new ProviderException(e);
		}
	}

	@Override
	protected int engineGetDigestLength()
	{
		return md.getDigestLength();
	}

	@Override
	protected void engineUpdate(byte input)
	{
		md.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		md.update(input, offset, len);
	}

	@Override
	protected byte[] engineDigest()
	{
		// Also resets the digest, as the JCE expects.
		return md.digest();
	}

	@Override
	protected void engineReset()
	{
		md.reset();
	}

	// *** Classes ***

	public final static class SHA1 extends MessageDigest
	{
		public SHA1()  { super("SHA-1"); }
	}

	public final static class SHA256 extends MessageDigest
	{
		public SHA256()  { super("SHA-256"); }
	}

	public final static class SHA384 extends MessageDigest
	{
		public SHA384()  { super("SHA-384"); }
	}

	public final static class SHA512 extends MessageDigest
	{
		public SHA512()  { super("SHA-512"); }
	}
}
