/*
 * Library information record with fixed 32-character text arrays; unpad replaces both text arrays
 * with what Library.unpad returns for them.
 */
package com.evderex.cryptoki;

public class CK_INFO
{

public CK_VERSION cryptokiVersion = new CK_VERSION();

public char[] manufacturerID = new char[32];

public int flags;

public char[] libraryDescription = new char[32];

public CK_VERSION libraryVersion = new CK_VERSION();

void unpad()
{
	manufacturerID = Library.unpad(manufacturerID);
	libraryDescription = Library.unpad(libraryDescription);
}

}
