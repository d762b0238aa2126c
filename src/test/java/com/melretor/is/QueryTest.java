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
			ParamsObj().UseRD4 = true;
		}
	}

	static String cmd(String name, String cmd, String data)
	{
		return "{\"name\":\"" + name + "\",\"cmd\":\"" + cmd + "\",\"data\":\"" + data + "\"}";
	}

	// W12: IWQuery runs the JSON commands on a SQLite file under WEB-INF; only from 127.0.0.1
	@Test
	void localSQLiteProxy() throws Exception
	{
		try (WebTestServer srv = new WebTestServer(RD4App.class.getName())) {
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + srv.webapp.resolve("WEB-INF/local.db"))) {
				c.createStatement().execute("create table t (id integer primary key, name text)");
				c.createStatement().execute("insert into t (name) values ('a'), ('b')");
			}
			WebTestServer.Browser b = srv.NewBrowser();
			b.get("/");
			String[] h = { "Content-Type", "application/json" };
			System.out.println(b.post("/?WCI=Query", cmd("local.db", "QUERY", "select id, name from t order by id"), h).body());
			System.out.println(b.post("/?WCI=Query", cmd("local.db", "BEGINTRANS", ""), h).body());
			System.out.println(b.post("/?WCI=Query", cmd("local.db", "QUERY", "insert into t (name) values ('c')"), h).body());
			System.out.println(b.post("/?WCI=Query", cmd("local.db", "ROLLBACKTRANS", ""), h).body());
			System.out.println(b.post("/?WCI=Query", cmd("local.db", "QUERY", "update t set name='x'"), h).body());
			System.out.println(b.post("/?WCI=Query", cmd("local.db", "CLOSE", ""), h).body());
			System.out.println(b.post("/?WCI=Query", cmd("local.db", "QUERY", "select count(*) from t where name = 'x'"), h).body());
		}
	}
}
