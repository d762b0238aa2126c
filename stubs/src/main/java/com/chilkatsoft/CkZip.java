// Stands in for CkZip of the commercial Chilkat zip library, which no registry serves. Only the
// members IDZip calls are here; the archives are written and read by zip4j.
package com.chilkatsoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class CkZip
{
	private String ZipPath = "";
	private String Password = "";
	private boolean PasswordProtect = false;
	private String AppendFromDir = "";
	private final LinkedHashMap<String, File> Entries = new LinkedHashMap<>();	// name in the zip -> file
	private ZipFile Opened;
	private String LastError = "";

	/** Takes no key and unlocks nothing. */
	public boolean UnlockComponent(String code) {
		return true;
	}

	public String lastErrorText() {
		return LastError;
	}

	/** Starts an empty archive; nothing is written until WriteZipAndClose. */
	public boolean NewZip(String path) {
		CloseZip();
		ZipPath = path;
		return true;
	}

	public void SetPassword(String pwd) {
		Password = pwd == null ? "" : pwd;
	}

	/** Entries written with this set are encrypted with the standard zip (ZipCrypto) method. */
	public void put_PasswordProtect(boolean b) {
		PasswordProtect = b;
	}

	/** After OpenZip: whether the archive has encrypted entries. */
	public boolean get_PasswordProtect() {
		return PasswordProtect;
	}

	/** Relative patterns given to AppendFiles are taken from this directory. */
	public void put_AppendFromDir(String dir) {
		AppendFromDir = dir == null ? "" : dir;
	}

	/**
	 * Adds the files matching pattern, whose last part may hold "*" wildcards; with recurse the
	 * subdirectories are searched too. Entry names are relative to the pattern's directory, with
	 * the directory part of a relative pattern kept in front.
	 */
	public boolean AppendFiles(String pattern, boolean recurse) {
		File pf = new File(pattern);
		String prefix = "";
		if (!pf.isAbsolute()) {
			if (AppendFromDir.length() > 0) pf = new File(AppendFromDir, pattern);
			String p = pattern.replace('\\', '/');
			prefix = p.substring(0, p.lastIndexOf('/') + 1);
		}
		File dir = pf.getAbsoluteFile().getParentFile();
		String name = pf.getName();

		if (name.indexOf('*') == -1) return Append(new File(dir, name), prefix + name);

		String[] parts = name.split("\\*", -1);
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < parts.length; i++) re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		if (!dir.isDirectory()) {
			LastError = "Directory not found: " + dir;
			return false;
		}
		AppendDir(dir, prefix, Pattern.compile(re.toString()), recurse);
		return true;
	}

	/** Adds one file, or a directory with all it holds, under its own name (saveExtraPath: under its path). */
	public boolean AppendOneFileOrDir(String path, boolean saveExtraPath) {
		File f = new File(path);
		String name = saveExtraPath ? f.getPath().replace('\\', '/').replaceFirst("^([A-Za-z]:)?/+", "") : f.getName();
		return Append(f, name);
	}

	private boolean Append(File f, String name) {
		if (f.isDirectory()) AppendDir(f, name + "/", Pattern.compile(".*"), true);
		else if (f.isFile()) Entries.put(name, f);
		else {
			LastError = "File not found: " + f;
			return false;
		}
		return true;
	}

	private void AppendDir(File dir, String prefix, Pattern names, boolean recurse) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) {
				if (recurse) AppendDir(f, prefix + f.getName() + "/", names, true);
			}
			else if (names.matcher(f.getName()).matches()) Entries.put(prefix + f.getName(), f);
		}
	}

	/** Writes the archive to the path given to NewZip, replacing any file there. */
	public boolean WriteZipAndClose() {
		try {
			File out = new File(ZipPath);
			if (out.exists() && !out.delete()) throw new IOException("Cannot replace " + ZipPath);
			if (Entries.isEmpty()) {
				// zip4j writes nothing for no entries: an empty archive is just its end record
				try (FileOutputStream os = new FileOutputStream(out)) {
					os.write(new byte[] { 0x50, 0x4b, 0x05, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
				}
			}
			else try (ZipFile zf = PasswordProtect ? new ZipFile(out, Password.toCharArray()) : new ZipFile(out)) {
				for (Map.Entry<String, File> e : Entries.entrySet()) {
					ZipParameters p = new ZipParameters();
					p.setFileNameInZip(e.getKey());
					if (PasswordProtect) {
						p.setEncryptFiles(true);
						p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
					}
					zf.addFile(e.getValue(), p);
				}
			}
			Entries.clear();
			return true;
		}
		catch (Exception e) {
			LastError = e.toString();
			return false;
		}
	}

	public boolean OpenZip(String path) {
		CloseZip();
		ZipFile zf = new ZipFile(path);
		if (!zf.isValidZipFile()) {
			LastError = "Not a zip file: " + path;
			return false;
		}
		try {
			PasswordProtect = zf.isEncrypted();
		}
		catch (Exception e) {
			LastError = e.toString();
			return false;
		}
		Opened = zf;
		return true;
	}

	/** Extracts the open archive into dir. @return the number of files extracted, or -1. */
	public int Unzip(String dir) {
		if (Opened == null) {
			LastError = "No zip is open";
			return -1;
		}
		try {
			if (Password.length() > 0) Opened.setPassword(Password.toCharArray());
			Opened.extractAll(dir);
			int n = 0;
			for (FileHeader h : Opened.getFileHeaders()) if (!h.isDirectory()) n++;
			return n;
		}
		catch (Exception e) {
			LastError = e.toString();
			return -1;
		}
	}

	public void CloseZip() {
		if (Opened != null) {
			try {
				Opened.close();
			}
			catch (IOException e) {
				LastError = e.toString();
			}
			Opened = null;
		}
		Entries.clear();
	}
}
