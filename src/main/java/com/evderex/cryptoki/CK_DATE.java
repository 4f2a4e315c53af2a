/*
 * Date held as 4 year, 2 month and 2 day characters, which CK_ATTRIBUTE packs into 8 bytes.
 */
package com.evderex.cryptoki;

public class CK_DATE
{

public char[] year  = new char[4];
public char[] month = new char[2];
public char[] day   = new char[2];

}
