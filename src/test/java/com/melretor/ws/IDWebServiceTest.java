/*
 * Runs a SoapDocServer over a store folder on a free port, sends a file to it and receives it back
 * into another folder, then runs a static method through ID_DOExecute. The server is stopped in
 * finally, so a failing assertion does not leave it listening.
 */
package com.melretor.ws;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDWebServiceTest
{
	@TempDir Path tmp;

	@Test
	void filesRoundTripAndDOExecuteRunsTheMethod() throws Exception {
		Files.createDirectories(tmp.resolve("store"));
		// Port 0 takes any free port, read back through Port().
		SoapDocServer server = new SoapDocServer(0, tmp.resolve("store").toFile());
		try {
			IDWebService ws = new IDWebService();
			ws.Url = "http://127.0.0.1:" + server.Port() + "/docservice";
			ws.NameSpace = "http://docservice.example/";

			Path src = Files.write(tmp.resolve("photo.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 13, 10, (byte) 255 });
			String stored = ws.SendFile(new IDVariant(src.toString())).stringValue();
			assertTrue(stored.endsWith(".png"), stored);
			Files.createDirectories(tmp.resolve("back"));
			// The stored name keeps the extension, and the received copy must match the sent bytes
			// exactly.
			String local = ws.ReceiveFile(new IDVariant(tmp.resolve("back").toString()), new IDVariant(stored)).stringValue();
			assertTrue(local.endsWith(".png"), local);
			assertArrayEquals(Files.readAllBytes(src), Files.readAllBytes(Path.of(local)));

			IDVariant doc = new IDVariant();
			// Math.max(3, 12) is run with an Order document, which comes back in doc unchanged.
			Object res = ws.ID_DOExecute("<Order id=\"7\"/>", "max", "java.lang.Math", new Object[] { new IDVariant(3), new IDVariant(12) }, true, doc);
			assertEquals(12, ((Number) res).intValue());
			assertEquals("<Order id=\"7\"/>", doc.stringValue());
		}
		finally {
			server.Stop();
		}
	}
}
