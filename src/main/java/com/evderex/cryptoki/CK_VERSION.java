/*
 * Version pair of a major and a minor number, each one byte.
 */
package com.evderex.cryptoki;

public class CK_VERSION
{

public byte major;

public byte minor;

}
