// Stands in for the serving endpoint of IDRemoteConnection, which is not part of the project: it
// takes a POST of a gzipped, Java-serialized IwdsRequest[], opens an IDConnection from each
// request's ConnString, UserName and Password, runs the request with IDConnection.ExecuteRequest,
// closes the connection and answers with the IwdsResponse[] (gzipped when the request asks so).
// Only the project's request classes and JDK classes are deserialized. It listens on 127.0.0.1
// only, built on the JDK's HttpServer.
// Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.melretor.IwdsServer -Dexec.args="PORT"
package com.melretor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class IwdsServer
{
	final HttpServer Server;

	public IwdsServer(int port) throws IOException
	{
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Server.createContext("/", this::Handle);
		Server.start();
	}

	public int Port()
	{
		return Server.getAddress().getPort();
	}

	public void Stop()
	{
		Server.stop(0);
	}

	void Handle(HttpExchange ex) throws IOException
	{
		try
		{
			IwdsRequest[] req;
			try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(ex.getRequestBody())))
			{
				in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;javax.**;com.melretor.**;sun.jdbc.rowset.*;!*"));
				req = (IwdsRequest[])in.readObject();
			}

			IwdsResponse[] res = new IwdsResponse[req.length];
			for (int i = 0; i < req.length; i++)
			{
				res[i] = new IwdsResponse();
				IDConnection db = new IDConnection();
				try
				{
					db.Open(req[i].ConnString, req[i].UserName, req[i].Password, null);
					db.ExecuteRequest(req[i], res[i]);
				}
				catch (Exception e)
				{
					res[i].RetExc = e;
				}
				finally
				{
					try { db.Close(true); } catch (Exception e) { }
				}
			}

			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			if (req.length > 0 && req[0].Compress)
				os = new GZIPOutputStream(os);
			try (ObjectOutputStream out = new ObjectOutputStream(os))
			{
				out.writeObject(res);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			ex.sendResponseHeaders(500, -1);
		}
		finally
		{
			ex.close();
		}
	}

	public static void main(String[] args) throws Exception
	{
		IwdsServer s = new IwdsServer(Integer.parseInt(args[0]));
		System.out.println("IwdsServer listening on http://127.0.0.1:" + s.Port() + "/");
		Thread.currentThread().join();
	}
}
