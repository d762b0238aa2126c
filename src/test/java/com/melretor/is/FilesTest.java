/*
 * Exercises file traffic through the entry servlet: multipart uploads to the Files and Upload
 * handlers, and downloads through Stream and Blob. Each test first GETs "/" so the browser owns a
 * session before posting. postFiles builds the multipart body by hand. FilesApp records every
 * OnFileUploaded call, so the test can compare names, lengths and types and then read the stored
 * files from the temp folder.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.example.ExampleApp;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class FilesTest
{
	public static class FilesApp extends ExampleApp
	{
		/**
		 * One "name|length|type" entry per upload, in the order the callbacks ran.
		 */
		public List<String> Uploaded = new ArrayList<String>();

		public void OnFileUploaded(IDVariant EventName, IDVariant FileName, IDVariant ContentLength, IDVariant ContentType, IDVariant SaveTo, WebForm Form, IDPanel Panel, IDVariant Field)
		{
			Uploaded.add(FileName.stringValue() + "|" + ContentLength.intValue() + "|" + ContentType.stringValue());
		}
	}

	/**
	 * nameTypeText is read in triples of file name, content type and content. A length that is not
	 * a multiple of 3 throws ArrayIndexOutOfBoundsException. Part names come from i, so the parts
	 * are named f0, f3 and so on.
	 */
	static HttpResponse<String> postFiles(WebTestServer srv, WebTestServer.Browser b, String path, String... nameTypeText) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameTypeText.length; i += 3)
			sb.append("--XyZ\r\nContent-Disposition: form-data; name=\"f" + i + "\"; filename=\"" + nameTypeText[i] + "\"\r\nContent-Type: "
				+ nameTypeText[i + 1] + "\r\n\r\n" + nameTypeText[i + 2] + "\r\n");
		// The closing boundary with the trailing "--" ends the multipart body.
		sb.append("--XyZ--\r\n");
		return b.send(HttpRequest.newBuilder(URI.create(srv.base + path)).POST(HttpRequest.BodyPublishers.ofString(sb.toString())),
			"Content-Type", "multipart/form-data; boundary=XyZ");
	}

	// A multipart POST of two files to IWFiles stores both in the temp folder, OnFileUploaded sees each
	@Test
	void uploadFiles() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(FilesApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			// The second file name carries a Windows folder; the expected "b.csv" shows only the
			// last path element is kept. Both contents are 5 bytes long.
			HttpResponse<String> r = postFiles(srv, b, "/?WCI=Files", "a.txt", "text/plain", "hello", "C:\\docs\\b.csv", "text/csv", "1;2;3");
			assertEquals("ok", r.body());
			FilesApp w = (FilesApp)srv.EntryPoint(b.SessionId());
			assertEquals(List.of("a.txt|5|text/plain", "b.csv|5|text/csv"), w.Uploaded);
			assertEquals("hello", Files.readString(new File(w.TempPath(), "a.txt").toPath()));
			assertEquals("1;2;3", Files.readString(new File(w.TempPath(), "b.csv").toPath()));
		}
	}

	// IWStream sends FileToSend with its MIME type, as an attachment for .zip only; an extension matches
	// only whole ("ZIP;RAR;BIN;"), so none, "r" or "in" go inline
	@Test
	void streamFile() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			WebEntryPoint w = srv.EntryPoint(b.SessionId());
			// Each case gives the file name, the expected MIME type (null skips that check) and
			// the expected disposition.
			String[][] cases = { { "doc.pdf", "application/pdf", "inline" }, { "a.zip", "application/zip", "attachment" },
				{ "noext", null, "inline" }, { "x.r", null, "inline" }, { "x.in", null, "inline" } };
			for (String[] c : cases) {
				File f = new File(w.TempPath(), c[0]);
				Files.writeString(f.toPath(), "data of " + c[0]);
				synchronized (w) { w.FileToSend = f.getPath(); }	// after the last request ended
				HttpResponse<String> r = b.get("/?WCI=Stream");
				assertEquals("data of " + c[0], r.body());
				// Any parameters such as a charset are cut off before comparing the MIME type.
				if (c[1] != null) assertEquals(c[1], r.headers().firstValue("Content-Type").get().replaceAll(";.*", ""));
				assertEquals(c[2] + ";filename=\"" + c[0] + "\"", r.headers().firstValue("Content-Disposition").get(), c[0]);
			}
		}
	}

	// IWUpload stores a posted file in a panel field of the active row, IWBlob sends it back
	@Test
	void uploadAndDownloadBlob() throws Exception
	{
		try (WebTestServer srv = new WebTestServer()) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			// The start message opens the example form, so fld:1:1:1 can address a field of its
			// panel.
			b.post("/?WCI=RD3", EntryServletTest.START);
			HttpResponse<String> r = postFiles(srv, b, "/?WCI=Upload&WCE=fld:1:1:1", "pic.gif", "image/gif", "GIF89a-picture");
			// The upload reply starts with 256 'p' characters ahead of the XML.
			assertTrue(r.body().startsWith("p".repeat(256) + "<?xml"), r.body());
			// The stored bytes are checked in the panel's query, row 0, field 1.
			IDPanel p = (IDPanel)srv.EntryPoint(b.SessionId()).GetFormByIndex(ExampleApp.FRM_CITIES).Frames[1].Content;
			assertEquals("GIF89a-picture", new String((byte[])p.Queries[0].GetValue(0, 1).Value));
			r = b.get("/?WCI=Blob&WCE=fld:1:1:1");
			assertEquals("image/gif", r.headers().firstValue("Content-Type").get().replaceAll(";.*", ""));
			assertEquals("GIF89a-picture", r.body());
			// For a field that does not exist, Blob answers with the RD3 page instead of a file.
			assertTrue(b.get("/?WCI=Blob&WCE=fld:9:1:1").body().contains("<rd3"));	// no such field: the page
		}
	}
}
