/*
 * Holds pAuthData, an array of byte arrays that is null until assigned.
 */
package com.evderex.cryptoki;

public class DYCK_AES_SIV_PARAMS
{

public byte[][] pAuthData = null;

}
