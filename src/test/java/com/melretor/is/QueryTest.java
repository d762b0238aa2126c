package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.example.ExampleApp;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.jupiter.api.Test;

class QueryTest
{
	public static class RD4App extends ExampleApp
	{
		public RD4App()
		{
			// RD4 is switched on in the constructor, before the session serves any request.
			ParamsObj().UseRD4 = true;
		}
	}

	static String cmd(String name, String cmd, String data)
	{
		// Values are joined without escaping, so a double quote in any argument would break the
		// JSON.
		return "{\"name\":\"" + name + "\",\"cmd\":\"" + cmd + "\",\"data\":\"" + data + "\"}";
	}

	// IWQuery runs the JSON commands on a SQLite file under WEB-INF; only from 127.0.0.1
	@Test
	void localSQLiteProxy() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(RD4App.class.getName())) {
			// The database file is created before the first request, and every command names it as
			// local.db.
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + srv.webapp.resolve("WEB-INF/local.db"))) {
				c.createStatement().execute("create table t (id integer primary key, name text)");
				c.createStatement().execute("insert into t (name) values ('a'), ('b')");
			}
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			String[] h = { "Content-Type", "application/json" };
			assertEquals("{\"rows\":[{\"id\": 1,\"name\": \"a\"},{\"id\": 2,\"name\": \"b\"}]}",
				b.post("/?WCI=Query", cmd("local.db", "QUERY", "select id, name from t order by id"), h).body());
			assertEquals("{}", b.post("/?WCI=Query", cmd("local.db", "BEGINTRANS", ""), h).body());
			// Two rows already exist, so the new row gets id 3; the rollback that follows discards
			// it.
			assertEquals("{\"rowsAffected\": 1, \"insertId\": 3}", b.post("/?WCI=Query", cmd("local.db", "QUERY", "insert into t (name) values ('c')"), h).body());
			assertEquals("{}", b.post("/?WCI=Query", cmd("local.db", "ROLLBACKTRANS", ""), h).body());
			// Only 2 rows are affected, which proves the rolled-back insert is gone.
			assertEquals("{\"rowsAffected\": 2}", b.post("/?WCI=Query", cmd("local.db", "QUERY", "update t set name = 'x'"), h).body());
			assertEquals("{}", b.post("/?WCI=Query", cmd("local.db", "CLOSE", ""), h).body());
			// A query after CLOSE still answers, with both remaining rows renamed to x.
			assertEquals("{\"rows\":[{\"n\": 2}]}", b.post("/?WCI=Query", cmd("local.db", "QUERY", "select count(*) n from t where name = 'x'"), h).body());
		}

		// refused when RD4 is off, or when the request comes from another address than 127.0.0.1
		for (String addr : new String[] { "127.0.0.1", "192.0.2.7" }) {
			WebEntryPoint w = new WebEntryPoint();
			// Each case breaks exactly one condition: the local address with RD4 off, and a
			// foreign address with RD4 on.
			w.ParamsObj().UseRD4 = !addr.equals("127.0.0.1");
			int[] status = { 0 };
			w.Request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getRemoteAddr") ? addr : null);
			w.Response = (HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> { if (m.getName().equals("setStatus")) status[0] = (Integer)a[0]; return null; });
			StringWriter sw = new StringWriter();
			w.Out = new PrintWriter(sw);
			// The handler is called directly with an empty event; the request proxy supplies the
			// remote address and nothing else.
			w.IWQuery_UserEvent("");
			w.Out.flush();
			assertEquals("Not allowed", sw.toString());
			assertEquals(401, status[0]);
		}
	}
}
