/*
 * Exercises IDZip on files written under a JUnit temporary folder. It zips a folder and unzips it
 * with and without a password, and zips a list of files so entries keep their paths below the
 * common folder. It also resolves a plain file name against the working folder and derives the
 * default archive name. The WebEntryPoint passed to every zip call collects the archives it
 * creates, as the last test checks through GetTempFiles.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDZipTest
{
	@TempDir Path tmp;
	/**
	 * Zip records in this object's temporary file list the archives it names itself.
	 */
	com.melretor.ws.WebEntryPoint wep = new com.melretor.ws.WebEntryPoint();

	static Path write(Path f, String text) throws Exception {
		// Creates any missing parent folders, so tests can name nested paths directly, and writes
		// the text as UTF-8.
		Files.createDirectories(f.getParent());
		return Files.write(f, text.getBytes("UTF-8"));
	}

	@Test
	void zipsAFolderAndUnzipsItWithAndWithoutPassword() throws Exception {
		write(tmp.resolve("src/a.txt"), "alpha");
		write(tmp.resolve("src/b.csv"), "1;2;3\n");
		// The empty password makes a plain archive and "s3cret" an encrypted one. The archive and
		// output names include the password, as p.zip and ps3cret.zip, so the two rounds do not
		// overwrite each other.
		for (String pwd : new String[] { "", "s3cret" }) {
			// Zip returns the path of the archive and Unzip the path of the folder it filled, so
			// the files are compared under that folder.
			String zip = IDZip.Zip(wep, tmp.resolve("src").toString(), tmp.resolve("p" + pwd + ".zip").toString(), pwd);
			String out = IDZip.Unzip(zip, tmp.resolve("out" + pwd).toString(), pwd);
			for (String f : new String[] { "a.txt", "b.csv" })
				assertArrayEquals(Files.readAllBytes(tmp.resolve("src").resolve(f)), Files.readAllBytes(Path.of(out, f)));
		}
		// ZipCrypto checks a password against one byte, so a wrong one is caught either there or by the data check
		assertThrows(Exception.class, () -> IDZip.Unzip(tmp.resolve("ps3cret.zip").toString(), tmp.resolve("bad").toString(), "wrong"));
	}

	@Test
	void zipFilesKeepsThePathsBelowTheCommonFolder() throws Exception {
		// "ab" is a string prefix of "abc" but not its folder: the common folder is "files"
		IDArray list = new IDArray();
		list.add_Value(new IDVariant(write(tmp.resolve("files/ab/f1.txt"), "one").toString()));
		list.add_Value(new IDVariant(write(tmp.resolve("files/abc/f2.txt"), "two").toString()));
		String zip = IDZip.ZipFiles(wep, list, tmp.resolve("files.zip").toString());
		IDZip.Unzip(zip, tmp.resolve("out").toString());
		// The entries keep the subfolders ab and abc, so the two files unpack to separate folders.
		assertEquals("one", Files.readString(tmp.resolve("out/ab/f1.txt")));
		assertEquals("two", Files.readString(tmp.resolve("out/abc/f2.txt")));
	}

	@Test
	void zipFilesTakesAPlainFileNameFromTheWorkingFolder() throws Exception {
		// The file goes in the process working folder, and the finally block deletes it so it does
		// not outlive the test.
		Path plain = Files.writeString(Path.of("zipfiles-plain.txt"), "plain");
		try {
			IDArray list = new IDArray();
			list.add_Value(new IDVariant("zipfiles-plain.txt"));
			// The entry holds just the file name, so it unpacks at the top of the output folder.
			IDZip.Unzip(IDZip.ZipFiles(wep, list, tmp.resolve("plain.zip").toString()), tmp.resolve("out").toString());
			assertEquals("plain", Files.readString(tmp.resolve("out/zipfiles-plain.txt")));
		}
		finally {
			Files.delete(plain);
		}
	}

	@Test
	void defaultArchiveNameSwapsOnlyTheFileNamesExtension() throws Exception {
		Path report = write(tmp.resolve("v1.2/report"), "r");
		Path data = write(tmp.resolve("v1.2/data.csv"), "d");
		// The folder name v1.2 holds a dot, so only the file name's own extension may be replaced.
		// report has none and gets .zip appended, while data.csv becomes data.zip.
		assertEquals(tmp.resolve("v1.2/report.zip").toString(), IDZip.Zip(wep, report.toString()));
		assertEquals(tmp.resolve("v1.2/data.zip").toString(), IDZip.Zip(wep, data.toString()));
		assertTrue(wep.GetTempFiles().contains(tmp.resolve("v1.2/report.zip").toString()));
	}
}
