package com.melretor.is;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

/**
 * A posted multipart/form-data request: every file part is saved into the folder, read through
 * the servlet container's multipart parts.
 */
public class MultipartRequest
{
	// File parts by parameter name: [file system name, content type]
	private LinkedHashMap<String, String[]> Files = new LinkedHashMap<String, String[]>();

	/**
	 * @param Request the posted request
	 * @param SaveDirectory folder where the files are written
	 * @param MaxPostSize maximum size of the whole request, in bytes
	 * @param Rename when true a file whose name is already in the folder is saved under a new
	 *        name (name1.ext, name2.ext...); otherwise it is overwritten
	 */
	public MultipartRequest(HttpServletRequest Request, String SaveDirectory, int MaxPostSize, boolean Rename) throws IOException
	{
		if (Request == null)
			throw new IllegalArgumentException("request cannot be null");
		File dir = new File(SaveDirectory);
		if (!dir.isDirectory())
			throw new IllegalArgumentException("Not a directory: " + SaveDirectory);
		if (!dir.canWrite())
			throw new IllegalArgumentException("Not writable: " + SaveDirectory);
		String ct = Request.getContentType();
		// Compared in lower case and by prefix, because the header carries the boundary parameter
		// after the type.
		if (ct == null || !ct.toLowerCase().startsWith("multipart/form-data"))
			throw new IOException("Posted content type isn't multipart/form-data");
		// This is -1 when the length is unknown. The header check then passes, and only the
		// running total of file sizes below enforces the limit.
		long len = Request.getContentLengthLong();
		// A MaxPostSize of 0 or less means no limit.
		if (MaxPostSize > 0 && len > MaxPostSize)
			throw new IOException("Posted content length of " + len + " exceeds limit of " + MaxPostSize);
		try
		{
			long total = 0;
			for (Part p : Request.getParts())
			{
				String fn = p.getSubmittedFileName();
				if (fn == null)
					continue;	// not a file
				// Only file parts are counted. Files saved before the limit is passed stay in the
				// folder.
				total += p.getSize();
				if (MaxPostSize > 0 && total > MaxPostSize)
					throw new IOException("Posted content length exceeds limit of " + MaxPostSize);
				// Some browsers send the whole client path
				fn = fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
				// A submitted name that ends in a separator is left empty and is skipped too.
				if (fn.length() == 0)
					continue;	// no file chosen
				File f = new File(dir, fn);
				if (Rename)
					f = UniqueFile(dir, fn);
				try (InputStream in = p.getInputStream())
				{
					// REPLACE_EXISTING makes the copy overwrite a file of the same name when
					// Rename is false.
					java.nio.file.Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// Several files posted under one name (multiple selection) get name_1, name_2...
				String key = p.getName();
				for (int i = 1; Files.containsKey(key); i++)
					key = p.getName() + "_" + i;
				// For example, three files under "doc" are stored as "doc", "doc_1" and "doc_2".
				Files.put(key, new String[] { f.getName(), p.getContentType() });
			}
		}
		catch (jakarta.servlet.ServletException e)
		{
			// Errors from getParts are rethrown as IOException, so callers handle a single
			// exception type.
			throw new IOException(e.getMessage(), e);
		}
	}

	private static File UniqueFile(File dir, String fn)
	{
		File f = new File(dir, fn);
		int dot = fn.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot whole: ".cfg" becomes ".cfg1", while
		// "a.txt" becomes "a1.txt", then "a2.txt".
		String body = dot > 0 ? fn.substring(0, dot) : fn;
		String ext = dot > 0 ? fn.substring(dot) : "";
		for (int i = 1; f.exists(); i++)
			f = new File(dir, body + i + ext);
		return f;
	}

	/**
	 * The parameter names of the saved files.
	 */
	public Enumeration getFileNames()
	{
		// The names come in the order the parts were posted.
		return Collections.enumeration(Files.keySet());
	}

	/**
	 * The name the file has in the folder, or null.
	 */
	public String getFileSystemName(String Name)
	{
		String[] f = Files.get(Name);
		return f != null ? f[0] : null;
	}

	/**
	 * The content type the client gave for the file, or null.
	 */
	public String getContentType(String Name)
	{
		String[] f = Files.get(Name);
		return f != null ? f[1] : null;
	}
}
