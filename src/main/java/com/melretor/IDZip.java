/*
 * Builds and extracts zip archives with the Chilkat CkZip class. Each static Zip, ZipFiles and
 * Unzip overload passes an empty destination or password to the next longer one, and the longest
 * does the work on its own freshly unlocked CkZip. Every library call's result is checked and a
 * failure is thrown as an Exception with the library's last error text. When no destination is
 * given, an archive path is derived from the source and registered with the entry point through
 * AddTempFile.
 */
package com.melretor;

import com.chilkatsoft.CkZip;

import java.io.File;

public class IDZip
{
	/**
	 * Per-instance archive object, unlocked in the constructor and exposed by GetNative; the
	 * static methods never use it.
	 */
	private CkZip zip = new CkZip();

	static {
		IDL.loadChilkat();
	}

	public IDZip() {
		zip.UnlockComponent("CHILKAT_UNLOCK_CODE");
	}

	public CkZip GetNative() { return zip; }

	public static String Zip(IWebEntryPoint MainFrm, String SrcPath) throws Exception {
		return Zip(MainFrm, SrcPath, "");
	}

	public static String Zip(IWebEntryPoint MainFrm, String SrcPath, String DstPath) throws Exception {
		return Zip(MainFrm, SrcPath, DstPath, "");
	}
   
	public static String Zip(IWebEntryPoint MainFrm, String SrcPath, String DstPath, String Pwd) throws Exception {
		// Decided before DstPath is derived, because it picks both the default name and how the
		// source is appended.
		boolean isDir = (new File(SrcPath)).isDirectory();
		if (DstPath.length() == 0) {
			// With no destination, a file keeps its name with the last extension swapped for
			// ".zip", while a directory or extensionless file gets ".zip" appended; the generated
			// archive is registered as a temp file. Only a dot after the last separator starts an
			// extension, so "/data/v1.2/report" becomes "/data/v1.2/report.zip".
			if (!isDir && SrcPath.lastIndexOf('.') > Math.max(SrcPath.lastIndexOf('/'), SrcPath.lastIndexOf('\\'))) DstPath = SrcPath.substring(0, SrcPath.lastIndexOf('.')) + ".zip";
			else DstPath = SrcPath + ".zip";
			MainFrm.AddTempFile(DstPath);
		}

		CkZip zip = new CkZip();
		zip.UnlockComponent("CHILKAT_UNLOCK_CODE");

		// Nothing reaches disk until WriteZipAndClose; NewZip only starts an archive for DstPath.
		if (!zip.NewZip(DstPath)) throw new Exception(zip.lastErrorText());

		// A null or empty password leaves the archive unprotected.
		if (Pwd != null && Pwd.length() > 0) {
			zip.SetPassword(Pwd);
			zip.put_PasswordProtect(true);
		}

		if (isDir) {
			// The trailing separator plus "*" with recursion set makes AppendFiles take everything
			// under the directory.
			SrcPath = SrcPath.replace("\\", File.separator);
			if (!SrcPath.endsWith(File.separator)) SrcPath = SrcPath + File.separator;
			if (!zip.AppendFiles(SrcPath + "*", true)) throw new Exception(zip.lastErrorText());
		}
		else if (!zip.AppendOneFileOrDir(SrcPath, false)) throw new Exception(zip.lastErrorText());

		if (!zip.WriteZipAndClose()) throw new Exception(zip.lastErrorText());

		return DstPath;
	}

	public static String ZipFiles(IWebEntryPoint MainFrm, IDArray FileList) throws Exception {
		return ZipFiles(MainFrm, FileList, "");
	}

	public static String ZipFiles(IWebEntryPoint MainFrm, IDArray FileList, String DstPath) throws Exception {
		return ZipFiles(MainFrm, FileList, DstPath, "");
	}

	public static String ZipFiles(IWebEntryPoint MainFrm, IDArray FileList, String DstPath, String Pwd) throws Exception {
		// An empty list creates nothing and returns "" rather than a path.
		if (FileList.Size() == 0) return "";

		if (DstPath.length() == 0) {
			// The default name comes from the first file only; a bare name such as "report.txt"
			// has no separator, so it becomes "report.txt.zip".
			String SrcPath = FileList.get_Value(new IDVariant(0L)).stringValue().replace("\\", File.separator);
			int dirSep = SrcPath.lastIndexOf(File.separator);
			int extSep = SrcPath.lastIndexOf(".");
			if (extSep != -1 && dirSep != -1 && extSep > dirSep) DstPath = SrcPath.substring(0, extSep) + ".zip";
			else DstPath = SrcPath + ".zip";
			MainFrm.AddTempFile(DstPath);
		}

		// Find the common parent directory of all the files
		String basePath = ".";

		// The loop stops early once basePath is "", since no shorter common prefix is possible.
		for (int i = 0; i < FileList.Size() && basePath.length() > 0; i++) {
			String SrcPath = FileList.get_Value(new IDVariant(i)).stringValue().replace("\\", File.separator);
			// A plain file name has no directory part, so its directory is "".
			String SrcDir = SrcPath.substring(0, Math.max(SrcPath.lastIndexOf(File.separator), 0));

			// "." marks that no file has been seen yet, so the first file's directory seeds
			// basePath.
			if (!basePath.equals(".")) {
				// basePath is trimmed one directory at a time until it is, case-insensitively, this
				// file's directory or a parent of it, e.g. "a/b/c" and "a/b/d" leave "a/b", and
				// "a/ab" and "a/abc" leave "a".
				while (basePath.length() > 0 && !(SrcDir + File.separator).regionMatches(true, 0, basePath + File.separator, 0, basePath.length() + 1)) {
					if (basePath.lastIndexOf(File.separator) == -1) {
						basePath = "";
						break;
					}
					else basePath = basePath.substring(0, basePath.lastIndexOf(File.separator));
				}
			}
			else basePath = SrcDir;
		}

		CkZip zip = new CkZip();
		zip.UnlockComponent("CHILKAT_UNLOCK_CODE");

		if (!zip.NewZip(DstPath)) throw new Exception(zip.lastErrorText());

		if (Pwd != null && Pwd.length() > 0) {
			zip.SetPassword(Pwd);
			zip.put_PasswordProtect(true);
		}

		// With files "/data/a/x.txt" and "/data/a/b/y.txt", basePath becomes "/data/a/", and the
		// entries are appended relative to it as "x.txt" and "b/y.txt".
		if (basePath.length() != 0){
			basePath += File.separator;
			zip.put_AppendFromDir(basePath);
		}
		
		for (int i = 0; i < FileList.Size(); i++) {
			String SrcPath = FileList.get_Value(new IDVariant(i)).stringValue();

			boolean isDir = false;
			
			// Any exception from the directory check is ignored and the path is treated as a plain
			// file.
			try {
				isDir = (new File(SrcPath)).isDirectory();
			} catch (Exception e) {}

			if (isDir) {
				if (!SrcPath.endsWith(File.separator)) SrcPath += File.separator;
				SrcPath += "*";
			}

			// Replacing one separator character with another keeps the length, so stripping
			// basePath's length from the unnormalized path still removes exactly the common
			// prefix.
			if(basePath.length() > 0)
				SrcPath = SrcPath.substring(basePath.length());
			
			if (!zip.AppendFiles(SrcPath, true)) throw new Exception(zip.lastErrorText());
		}

		if (!zip.WriteZipAndClose()) throw new Exception(zip.lastErrorText());

		return DstPath;
	}

	public static String Unzip(String SrcPath) throws Exception {
		return Unzip(SrcPath, "");
	}

	public static String Unzip(String SrcPath, String DstPath) throws Exception {
		return Unzip(SrcPath, DstPath, "");
	}

	public static String Unzip(String SrcPath, String DstPath, String Pwd) throws Exception {
		CkZip zip = new CkZip();
		zip.UnlockComponent("CHILKAT_UNLOCK_CODE");

		// The default destination is the archive's own directory with its trailing separator, e.g.
		// "/tmp/a.zip" gives "/tmp/"; a bare file name gives "".
		if (DstPath.length() == 0) DstPath = SrcPath.substring(0, Math.max(SrcPath.lastIndexOf('/'), SrcPath.lastIndexOf('\\')) + 1);

		if (!zip.OpenZip(SrcPath)) throw new Exception(zip.lastErrorText());

		// The password is applied only when the opened archive reports password protection.
		if (Pwd != null && Pwd.length() > 0 && zip.get_PasswordProtect()) zip.SetPassword(Pwd);

		try {
			if (zip.Unzip(DstPath) < 0) throw new Exception(zip.lastErrorText());
		}
		finally {
			zip.CloseZip();
		}
		return DstPath;
	}
}
