/*
 * Plain record of slot ID, state, flags and device error, all ints.
 */
package com.evderex.cryptoki;

public class CK_SESSION_INFO
{

public int slotID;

public int state;

public int flags;

public int ulDeviceError;

}
