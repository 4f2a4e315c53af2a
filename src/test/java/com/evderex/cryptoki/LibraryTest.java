package com.evderex.cryptoki;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LibraryTest {
	@Test
	void c1InitializeInfoFinalize() throws Exception {
		Library.C_Initialize();
		CK_INFO info = Library.C_GetInfo();
		assertEquals("EKM stand-in", new String(info.manufacturerID));
		Library.C_Finalize();
	}
}
