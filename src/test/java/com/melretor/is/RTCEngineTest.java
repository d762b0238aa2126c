/*
 * Tests the engine that reads labels, styles, commands, constants, parameters and roles from the
 * RTCP_ tables and applies them to a running session. Most tests call session() to get an entry
 * point whose RTC connection points at a new SQLite file with the schema already created. They
 * then insert rows with row() and call ConfigureMain, ConfigureForm or ConfigureRoles, and check
 * what reached the session's objects. row() writes through RTCObj.DB, so it only works after
 * session() has set that connection.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDConnection;
import com.melretor.IDPreparedStatement;
import com.melretor.IDVariant;
import com.melretor.example.ExampleApp;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTCEngineTest {
	/**
	 * Used both as the application guid given to ConfigureMain and as the RTC_Form of rows that
	 * belong to the whole application.
	 */
	static final String APP = "APP-GUID";

	/**
	 * JUnit gives each test a new folder, so every test's rtc.db starts with empty tables.
	 */
	@TempDir Path dir;

	@Test
	void constantsFromShippedIni() {
		WebEntryPoint w = new WebEntryPoint();
		w.RealPath = "src/main/webapp";
		w.RTCObj.LoadRTCConst();
		// A guid found in the shipped constants returns its text instead of the default "x".
		assertEquals("Chiudi Tutto", w.RTCObj.GetConst("22771a06-0bfd-49b4-b853-fb17dd9e85d7", "x"));
		assertEquals("dflt", w.RTCObj.GetConst("00000000-0000-0000-0000-000000000000", "dflt"));
	}

	// A session of user 5, group 3, language ENG, with one style, command set, command, indicator and
	// timer, on an SQLite file made from the shipped schema
	WebEntryPoint session() throws Exception {
		WebEntryPoint w = new WebEntryPoint();
		// The language, user and group set here are what the RTCP rows are filtered against: rows
		// for user 5, group 3 or language ENG match, other values do not.
		w.RolObj = new Roles(w);
		w.RolObj.glbLanguage = "ENG";
		w.RolObj.glbUserID = 5;
		w.RolObj.glbGroup = 3;
		// Lists and arrays here are used from index 1, so slot 0 is left empty or null and each
		// real entry sits at 1.
		w.VisualStyleList.set_Size(2);
		w.VisualStyleList.VisualAttribute(1).iGuid = "VS1";
		w.CmdObj.CmdSets = new ACommand[] { null, cmd("SET1", "Menu") };
		w.CmdObj.CmdLin = new ACommand[] { null, cmd("CMD1", "Salva") };
		w.IndObj.Indicators = new IndHandler.AIndicator[] { null, new IndHandler.AIndicator() };
		w.IndObj.Indicators[1].iGuid = "IND1";
		w.TimerObj.Timers = new ATimer[] { null, new ATimer() };
		w.TimerObj.Timers[1].iGuid = "TIM1";
		IDConnection db = new IDConnection();
		// The same value is given as DBClass below and in RtcApp.
		db.DBType = 65536;
		db.Open("url=jdbc:sqlite:" + dir.resolve("rtc.db"), "", "", null);
		db.BeginTrans();
		try (InputStream in = getClass().getResourceAsStream("rtcp_sqlite.sql")) {
			// The script is split at a semicolon followed by a newline, and only pieces containing
			// CREATE are run, so anything else in the file is skipped.
			for (String s : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\n"))
				if (s.contains("CREATE")) db.Execute(s);
		}
		db.CommitTrans();
		w.RTCObj.DB = db;
		w.RTCObj.DBClass = 65536;
		w.RTCObj.Enabled = true;
		return w;
	}

	static ACommand cmd(String guid, String caption) {
		ACommand c = new ACommand();
		c.iGuid = guid;
		c.Caption = caption;
		return c;
	}

	static void row(WebEntryPoint w, String table, String cols, Object... vals) throws Exception {
		IDPreparedStatement ps = new IDPreparedStatement();
		// For three values this builds "?,?,?" as "?,".repeat(2) + "?"; it needs at least one
		// value, since repeat(-1) throws.
		ps.SetCommand("insert into RTCP_" + table + " (" + cols + ") values (" + "?,".repeat(vals.length - 1) + "?)");
		// null becomes an empty variant, a String a string variant, and any other value must be a
		// Number, stored as a long; anything else fails the cast.
		for (Object v : vals) ps.AddParameter(v == null ? new IDVariant() : v instanceof String ? new IDVariant((String)v) : new IDVariant(((Number)v).longValue()));
		w.RTCObj.DB.ExecuteIDPS(ps, false);
	}

	@Test
	void configureMainFromTables() throws Exception {
		WebEntryPoint w = session();
		row(w, "Applications", "RTC_Guid,RTC_Form,RTC_HelpFile,RTC_MenuType", APP, APP, "help.htm", 3);
		row(w, "VStyles", "RTC_Guid,RTC_Color4,RTC_Mask", "VS1", 255, "#,##0");
		row(w, "Commands", "RTC_Guid,RTC_Name,RTC_Visible,RTC_Enabled,RTC_FKey,RTC_Fkctrl,RTC_Language", "CMD1", "Save", "Y", "Y", 5, "Y", "ENG");
		row(w, "ErrorMessages", "RTC_Guid,RTC_Form,RTC_Header,RTC_Description,RTC_Effect,RTC_Actions", "ERR1", APP, "Wrong", "Bad value", "", "");
		row(w, "Constants", "RTC_Guid,RTC_Value,RTC_Language", "K1", "Close all", "ENG");
		row(w, "Constants", "RTC_Guid,RTC_Value,RTC_Language", "K1", "Chiudi tutto", "ITA");
		row(w, "Forms", "RTC_Guid,RTC_Form,RTC_Name", "FRM1", "FRM1", "Customers");
		w.RTCObj.ConfigureMain(APP);
		WebForm f = new WebForm();
		f.RTCGuid = "FRM1";
		// SelectForm comes before ConfigureForm so the form's rows are the ones in use.
		w.RTCObj.SelectForm(f.RTCGuid);
		w.RTCObj.ConfigureForm(f);

		assertEquals("Customers", f.Caption().stringValue());
		assertEquals("help.htm", w.HelpFile);
		assertEquals(255, w.VisualStyleList.Color(1, 4));
		assertEquals("#,##0", w.VisualStyleList.Mask(1));
		assertEquals("Save", w.CmdObj.CmdLin[1].Caption);
		// The command row has key 5 with the Ctrl flag set, and the expected 29 is 5 plus 24.
		assertEquals(29, w.CmdObj.CmdLin[1].FKNum);
		// The texts passed here are replaced by the ERR1 row loaded for the application, so the
		// header read back is "Wrong".
		w.ErrObj.SetError("ERR1", "Errore", "Valore errato", "", "");
		assertEquals("Wrong", w.ErrObj.ErrHeader);
		// Lowercase "k1" still finds K1, and of its two rows the ENG one is chosen because the
		// session language is ENG.
		assertEquals("Close all", w.RTCObj.GetConst("k1", "Chiudi"));
		assertEquals("none", w.RTCObj.GetConst("K9", "none"));
	}

	/** The example, whose Cities panel takes its labels from the RTC file Db in language ENG */
	public static class RtcApp extends ExampleApp {
		/**
		 * Static because the server creates the application from its class name; the test sets it
		 * before starting the server.
		 */
		static String Db;

		public WebForm CreateFormByIndex(int FormIdx) {
			WebForm f = super.CreateFormByIndex(FormIdx);
			// Frames[1] holds the example's Cities panel, whose guid is set to PAN1 so the Panels
			// rows below match it.
			IDPanel p = (IDPanel)f.Frames[1].Content;
			f.RTCGuid = "FRM1";
			p.iGuid = "PAN1";
			try {
				// A new connection to the same file is opened on each form creation.
				RTCObj.DB = new IDConnection();
				RTCObj.DB.DBType = 65536;
				RTCObj.DB.Open("url=jdbc:sqlite:" + Db, "", "", null);
			} catch (Exception e) {
				// Wrapped because CreateFormByIndex declares no checked exception.
				throw new RuntimeException(e);
			}
			RTCObj.DBClass = 65536;
			RTCObj.Enabled = true;
			RolObj.glbLanguage = "ENG";
			// SelectForm must come before ConfigurePanel, as it does for ConfigureForm.
			RTCObj.SelectForm(f.RTCGuid);
			RTCObj.ConfigurePanel(f, p);
			return f;
		}
	}

	@Test
	void panelLabelsReachTheClient() throws Exception {
		WebEntryPoint w = session();
		row(w, "Panels", "RTC_Guid,RTC_Form,RTC_Name,RTC_Language", "PAN1", "FRM1", "Towns", "ENG");
		row(w, "PanelFields", "RTC_Guid,RTC_Form,RTC_Name,RTC_ListHeader,RTC_Language", "PAN1.NAME", "FRM1", "Name", "Town", "ENG");
		row(w, "PanelFields", "RTC_Guid,RTC_Form,RTC_Name,RTC_Language", "PAN1.COUNTRY", "FRM1", "State", "ENG");
		// The rows were inserted into this file through session(), and the application reopens it
		// from the server.
		RtcApp.Db = dir.resolve("rtc.db").toString();
		try (WebTestServer srv = new WebTestServer(RtcApp.class.getName())) {
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			String r = RD3FormsTest.rd3(b, 1, "<start/>");
			// The panel caption comes from the Panels row, NAME takes its list header "Town", and
			// COUNTRY, having no header, shows its name "State".
			assertTrue(r.contains("<pan act=\"0\" cap=\"Towns\"") && r.contains("<fld cap=\"Town\"") && r.contains("<fld cap=\"State\""), r);
		}
	}

	@Test
	void rowFilteringParametersValueListsRolesAndReset() throws Exception {
		WebEntryPoint w = session();
		// K1 uses ".", 0, 0 and no form and is accepted; K3 to K6 each differ from the session in
		// one column (user 7, group 4, DEU, APP2) and must be refused.
		String c = "RTC_Guid,RTC_Value,RTC_Language,RTC_User,RTC_Group,RTC_Form";
		row(w, "Constants", c, "K1", "generic", ".", 0, 0, null);
		row(w, "Constants", c, "K2", "mine", "ENG", 5, 3, APP);
		row(w, "Constants", c, "K3", "other user", "ENG", 7, 0, APP);
		row(w, "Constants", c, "K4", "other group", "ENG", 0, 4, APP);
		row(w, "Constants", c, "K5", "other language", "DEU", 0, 0, APP);
		row(w, "Constants", c, "K6", "other application", "ENG", 0, 0, "APP2");
		String p = "RTC_Guid,RTC_Parent,RTC_Sequence,RTC_Name,RTC_Value,RTC_DataType";
		// A constant whose parent is the application sets the parameter named UseRD3, checked as
		// false below.
		row(w, "Constants", p, "P1", APP, 1, "UseRD3", "NO", 5);
		// L2 is inserted before L1, so the order One;Two checked below comes from RTC_Sequence,
		// not from insertion.
		row(w, "Constants", p, "L2", "LIST", 2, "Two", "2", 1);
		row(w, "Constants", p, "L1", "LIST", 1, "One", "1", 1);
		row(w, "Roles", "RTC_Guid,RTC_Name,RTC_Form", "R1", "Clerk", APP);
		// The role item hides CMD1 for role R1, which the session selects by its name "Clerk";
		// ConfigureRoles runs after ConfigureMain has loaded the rows.
		row(w, "RoleItems", "RTC_Guid,RTC_Parent,RTC_Visible,RTC_Enabled,RTC_Form", "CMD1", "R1", "N", "N", APP);
		w.RolObj.glbRole = new IDVariant("Clerk");
		w.RTCObj.ConfigureMain(APP);
		w.RTCObj.ConfigureRoles();

		assertEquals("generic", w.RTCObj.GetConst("K1", "-"));
		assertEquals("mine", w.RTCObj.GetConst("K2", "-"));
		for (String k : new String[] { "K3", "K4", "K5", "K6" }) assertEquals("-", w.RTCObj.GetConst(k, "-"), k);
		assertFalse(w.ParamsObj().UseRD3);
		// With an int default, the text value "1" of L1 comes back as the number 1.
		assertEquals(1, w.RTCObj.GetConst("L1", 0));
		// value list items in sequence order
		StringBuilder names = new StringBuilder();
		// The panel only records the names passed to SetValueListItem; PanelValueList is expected
		// to answer true for a list that exists.
		assertTrue(w.RTCObj.PanelValueList(new IDPanel() {
			public void SetValueListItem(int Fld, IDVariant Value, String Name, String Description, String Image, int VisIdx) { names.append(Name + ";"); }
		}, 1, "LIST"));
		assertEquals("One;Two;", names.toString());
		// the role hides the command
		assertFalse(w.CmdObj.CmdLin[1].Visible);

		// ResetData reads everything again
		w.RTCObj.DB.Execute("update RTCP_Constants set RTC_Value = 'new' where RTC_Guid = 'K1'");
		// After ResetData the changed value is read, and the role still hides the command.
		w.RTCObj.ResetData("");
		assertEquals("new", w.RTCObj.GetConst("K1", "-"));
		assertFalse(w.CmdObj.CmdLin[1].Visible);
	}

	@Test
	void labelsToTranslateAndTheirTranslations() throws Exception {
		WebEntryPoint w = session();
		// This row goes into RTC_Constants, the table the label methods work on, not into
		// RTCP_Constants.
		w.RTCObj.DB.Execute("insert into RTC_Constants (RTC_Guid, RTC_Name, RTC_Description, RTC_Value) values ('K1', 'Chiudi', '', 'Chiudi tutto')");
		int t = w.IMDB.AddTable("LBL");
		// The in-memory table gets 14 fields; the label text is expected in field 6.
		for (int i = 0; i < 14; i++) w.IMDB.AddField(t, "F" + i, 1, 100, 0);
		// the labels not yet translated into ENG, then the translation saved and the labels read again
		w.RTCObj.LoadRTCLabels(".", "ENG", ".", t, false);
		assertEquals(1, w.IMDB.TblNumRows(t));
		w.IMDB.TblMoveFirst(t, 0);
		assertEquals("Chiudi tutto", w.IMDB.Value(t, 6, 0).stringValue());
		// Stores "Close all" as the ENG translation of the label named Chiudi.
		w.RTCObj.SaveRTCLabels("ENG", "Chiudi", "", "Chiudi tutto", "", "Close", "", "Close all", "");
		w.RTCObj.LoadRTCLabels(".", "ENG", ".", t, false);
		assertEquals(1, w.IMDB.TblNumRows(t));
		// Read with ENG as source, filter "Clo", and the last flag true, the last row shows the
		// saved translation.
		w.RTCObj.LoadRTCLabels("ENG", "DEU", "Clo", t, true);
		w.IMDB.TblMoveLast(t, 0);
		assertEquals("Close all", w.IMDB.Value(t, 6, 0).stringValue());
	}
}
