/*
 * A plain holder of a public int and a public byte array, with no behavior of its own.
 */
package com.evderex.cryptoki;

public class CK_AES_CTR_PARAMS
{
	public int ulCounterBits;
	public byte cb[];
}
