/*
 * Plain record of ulMinKeySize, ulMaxKeySize and flags, with no behaviour.
 */
package com.evderex.cryptoki;

public class CK_MECHANISM_INFO
{

public int ulMinKeySize;

public int ulMaxKeySize;

public int flags;

}
