/*
 * Wraps a package-private int handle h, which starts at zero.
 */
package com.evderex.cryptoki;

public class CK_SESSION_HANDLE
{

int h = 0;

}
