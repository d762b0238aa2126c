package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers and constants of the web runtime.
 */
public class Glb
{
	// Web items: the WCI value of a request, handled by IW<item>_UserEvent
	public static final String ITEM_APP = "App";
	public static final String ITEM_MENU = "Menu";
	public static final String ITEM_SBIND = "SbInd";
	public static final String ITEM_FORM = "Form";
	public static final String ITEM_BLOB = "Blob";
	public static final String ITEM_UPLOAD = "Upload";
	public static final String ITEM_FILES = "Files";
	public static final String ITEM_FORMLIST = "FormList";
	public static final String ITEM_TREE_EXP = "TreeExp";
	public static final String ITEM_TREE_CLICK = "TreeClick";
	public static final String ITEM_TREE_DROP = "TreeDrop";
	public static final String ITEM_GRAPH_CLICK = "GraphClick";
	public static final String ITEM_DTT = "DTT";
	public static final String ITEM_TEST = "Test";
	public static final String ITEM_LOGOFF = "Logoff";
	public static final String ITEM_W3C = "3C";
	public static final String ITEM_RD = "RD";
	public static final String ITEM_FRAMES = "Frames";
	public static final String ITEM_STREAM = "Stream";

	// Panels like modes (Params.PanelsLikeMode)
	public static final int PAN_LIKESTARTS = 0;
	public static final int PAN_LIKECONTAINS = 1;

	/**
	 * Form numbers already taken by the applications and components loaded in this class loader.
	 */
	public static int FilledTo = 0;

	// Database classes: each groups the DBType bits of one family of databases
	private static final int[] DB_CLASSES = { 65, 408, 3590, 12288, 32768, 65536 };

	/**
	 * Sets each variant to its value of the "|"-separated list Pars, as a number when it is one;
	 * empty or missing values leave the variant as it is.
	 */
	public static void SetFromList(String Pars, IDVariant[] Values)
	{
		// The limit -1 keeps trailing empty fields, so "1||" gives three values. A null list
		// behaves as "".
		String[] v = (Pars == null ? "" : Pars).split("\\|", -1);
		// Values beyond the array are ignored, and variants beyond the list are left untouched.
		for (int i = 0; i < Values.length && i < v.length; i++) {
			if (v[i].length() == 0) continue;
			try {
				// parseDouble trims blanks and accepts forms like "1e3" (1000.0) or "NaN", so
				// those become numbers. Any other text stays a string.
				Values[i].set(new IDVariant(Double.parseDouble(v[i])));
			} catch (NumberFormatException e) {
				Values[i].set(new IDVariant(v[i]));
			}
		}
	}

	/**
	 * Returns the class of a database type (65, 408, 3590, 12288, 32768, 65536), or the type itself
	 * when it belongs to none of them.
	 */
	public static int ClassDB(int DBType)
	{
		for (int i = 0; i < DB_CLASSES.length; i++)
			if ((DBType & DB_CLASSES[i]) != 0) return DB_CLASSES[i];
		return DBType;
	}

	/**
	 * Last value inserted in an identity/autoincrement column on this connection. Gives an empty
	 * variant when the database class has no such query or the query fails.
	 */
	public static IDVariant GetLIV(IDConnection db, int DBType, String TableName, String FieldName)
	{
		String sql = null;
		// Types whose class has no case here get no query and so an empty variant.
		switch (ClassDB(DBType)) {
			case 65:
			case 408: sql = "select @@IDENTITY"; break;
			case 12288: sql = "select IDENTITY_VAL_LOCAL() from sysibm.sysdummy1"; break;
			case 32768: sql = "select LAST_INSERT_ID()"; break;
			case 65536: sql = "select last_insert_rowid()"; break;
		}
		if (sql == null) return new IDVariant();
		try {
			IDCachedRowSet rs = db.OpenRS(sql);
			if (rs.EOF()) return new IDVariant();
			rs.MoveFirst();
			// This is the first column of the first row.
			return rs.Get(1);
		} catch (Exception e) {
			return new IDVariant();
		}
	}

	/**
	 * True when the class is declared inside a package.
	 */
	public static boolean ClassWithPackage(Class cls)
	{
		// A top-level class in the default package has a name with no '.', so it gives false.
		return cls.getName().indexOf('.') != -1;
	}

	/**
	 * Colors are stored as 0xBBGGRR; the result is "#rrggbb". Negative values give "transparent".
	 */
	public static String GetWebColor(int color)
	{
		if (color < 0) return "transparent";
		// The red byte is the lowest one, so 255 (0x0000FF) gives "#ff0000" and 0xFF0000 gives
		// "#0000ff". Bits above the lowest 24 are ignored.
		int r = color & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = (color >> 16) & 0xFF;
		return String.format("#%02x%02x%02x", r, g, b);
	}

	/**
	 * Encodes &amp;, &lt;, &gt; (and the double quote when flQuot); with flBR line breaks become
	 * &lt;br&gt;.
	 */
	public static String HTMLEncode(String s, boolean flBR)
	{
		return HTMLEncode(s, flBR, false);
	}

	public static String HTMLEncode(String s, boolean flBR, boolean flQuot)
	{
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// The double quote is encoded only with flQuot. The apostrophe is never encoded.
				case '"': if (flQuot) sb.append("&quot;"); else sb.append(c); break;
				// With flBR a "\r\n" pair becomes a single <br>, and a lone '\r' is dropped.
				case '\r': if (!flBR) sb.append(c); break;
				case '\n': if (flBR) sb.append("<br>"); else sb.append(c); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes the named entities amp, lt, gt, quot, apos, nbsp and numeric entities (&#65; &#x41;).
	 * Anything else is left as it is.
	 */
	public static String HTMLDecode(String s)
	{
		// A string with no '&' comes back as the same object, and null stays null.
		if (s == null || s.indexOf('&') == -1) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int p = c == '&' ? s.indexOf(';', i) : -1;
			// Only a ';' at most 10 characters after the '&' closes an entity, as in "&amp;" where
			// p - i is 4. Otherwise the '&' is copied and scanning resumes at the next character.
			if (p != -1 && p - i <= 10) {
				String ent = s.substring(i + 1, p);
				String rep = null;
				if (ent.equals("amp")) rep = "&";
				else if (ent.equals("lt")) rep = "<";
				else if (ent.equals("gt")) rep = ">";
				else if (ent.equals("quot")) rep = "\"";
				else if (ent.equals("apos")) rep = "'";
				else if (ent.equals("nbsp")) rep = "\u00a0";
				else if (ent.startsWith("#")) {
					try {
						// "&#65;" and "&#x41;" both give "A". A malformed or out-of-range number
						// leaves rep null, so the text is copied unchanged.
						int cp = ent.startsWith("#x") || ent.startsWith("#X") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
						rep = new String(Character.toChars(cp));
					} catch (Exception e) { }
				}
				if (rep != null) {
					sb.append(rep);
					i = p + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * A quoted JavaScript string literal: JSEncode("it's") gives 'it\'s'.
	 */
	public static String JSEncode(String s)
	{
		if (s == null) s = "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		sb.append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					// Any other control character becomes a two-digit hex escape, so char 1 gives
					// \x01.
					if (c < 0x20) sb.append(String.format("\\x%02x", (int)c));
					else sb.append(c);
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Like JSEncode, but gives null for a null string and also escapes &lt; and &gt;, so the
	 * literal is safe inside a script block.
	 */
	public static String JSEncode2(String s)
	{
		// This is an unquoted JavaScript null, not the string 'null'.
		if (s == null) return "null";
		// Escaping < and > keeps a "</script>" inside the text from closing the block.
		return JSEncode(s).replace("<", "\\x3c").replace(">", "\\x3e");
	}

	/**
	 * UTF-8 URL decoding; a malformed string is returned unchanged.
	 */
	public static String URLDecode(String s)
	{
		if (s == null) return null;
		try {
			// URLDecoder also turns '+' into a space. A malformed % sequence throws, which is
			// caught here.
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return s;
		}
	}

	public static String URLEncode(String s)
	{
		if (s == null) return "";
		// URLEncoder encodes a space as '+', which URLDecode turns back into a space.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A path relative to the application folder is made absolute; absolute paths are returned as
	 * they are.
	 */
	public static String ToAbsolutePath(WebEntryPoint w, String path)
	{
		if (path == null) return null;
		// A path counts as absolute when it starts with a slash or a backslash, or has a drive
		// letter such as "C:".
		if (path.startsWith("/") || path.startsWith("\\") || (path.length() > 1 && path.charAt(1) == ':')) return path;
		return w.RealPath + File.separator + path;
	}

	/**
	 * A file path inside the application folder becomes a relative url with forward slashes;
	 * anything else is returned with only its backslashes changed.
	 */
	public static String ToRelativeUrl(WebEntryPoint w, String path)
	{
		if (path == null) return null;
		String s = path;
		if (w.RealPath.length() > 0 && s.startsWith(w.RealPath)) {
			s = s.substring(w.RealPath.length());
			while (s.startsWith("/") || s.startsWith("\\")) s = s.substring(1);
		}
		return s.replace('\\', '/');
	}

	/**
	 * Writes a blob value to a new file in the temp folder and returns its path; an empty variant
	 * when it cannot be written.
	 */
	public static IDVariant SaveBlob(WebEntryPoint w, IDVariant blob)
	{
		try {
			byte[] data;
			if (blob.Value instanceof byte[]) data = (byte[])blob.Value;
			else data = blob.stringValue().getBytes(StandardCharsets.UTF_8);
			String dir = w.TempPath();
			if (dir == null || dir.length() == 0) dir = System.getProperty("java.io.tmpdir");
			// createTempFile picks a unique name, so concurrent saves never share a file. The file
			// is not deleted here.
			File f = File.createTempFile("blob", ".tmp", new File(dir));
			OutputStream os = new FileOutputStream(f);
			try { os.write(data); } finally { os.close(); }
			return new IDVariant(f.getAbsolutePath());
		} catch (Exception e) {
			w.DTTObj.AddMsg(1, "", 200, "Glb.SaveBlob", "Unable to save the blob: " + e.getMessage());
			return new IDVariant();
		}
	}

	/**
	 * Copies the file Source to Dest, replacing it. Errors are ignored.
	 */
	public static void CopyFile(String Dest, String Source)
	{
		try {
			InputStream is = new FileInputStream(Source);
			try {
				// FileOutputStream truncates an existing Dest before the copy.
				OutputStream os = new FileOutputStream(Dest);
				try { is.transferTo(os); } finally { os.close(); }
			} finally { is.close(); }
		} catch (Exception e) { }
	}

	/**
	 * Writes the attributes of cur that differ from sent (all of them when full) on a node for id:
	 * a new tag element when full, else a "chg" element created only if something differs. sent is
	 * updated to cur. Returns the node, or null when nothing was written.
	 */
	static XMLNode RD3Diff(XMLNode pnode, String tag, String id, Map cur, Map sent, boolean full)
	{
		XMLNode n = null;
		if (full) {
			n = pnode.AddNewElement(tag);
			n.SetAttribute("id", id);
		}
		// Attributes are written in cur's iteration order, so a LinkedHashMap keeps that order
		// stable.
		for (Iterator i = cur.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry)i.next();
			String v = (String)e.getValue();
			// Values are compared as strings, and a key missing from sent counts as changed. Keys
			// found only in sent produce nothing and are dropped from sent below.
			if (!full && v.equals(sent.get(e.getKey()))) continue;
			if (n == null) {
				n = pnode.AddNewElement("chg");
				n.SetAttribute("id", id);
			}
			n.SetAttribute((String)e.getKey(), v);
		}
		// After this, sent mirrors cur even when nothing was written.
		sent.clear();
		sent.putAll(cur);
		return n;
	}
}
