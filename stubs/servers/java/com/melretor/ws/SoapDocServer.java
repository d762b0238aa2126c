// Stands in for the SOAP document service that ws/IDWebService calls, which is not part of the
// project: ID_ReceiveFile stores the bytes it gets under a new name with the given extension and
// returns that name, ID_SendFile returns a stored file's bytes, and ID_DOExecute runs the named
// public method of the named class (static, or on an instance made with the no-argument
// constructor) on the given parameters and returns [result, document XML]; it keeps no documents,
// so the document XML is the DOXML it was given. Any namespace is answered. It listens on
// 127.0.0.1 only, built on the JDK's HttpServer and DOM.
// Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.melretor.ws.SoapDocServer -Dexec.args="PORT [FOLDER]"
package com.melretor.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapDocServer
{
	static final String SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";
	final HttpServer Server;
	final File Store;

	public SoapDocServer(int port, File store) throws IOException {
		Store = store;
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Server.createContext("/", this::Handle);
		Server.start();
	}

	public int Port() { return Server.getAddress().getPort(); }

	public void Stop() { Server.stop(0); }

	void Handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			Element op = FirstChild(FirstChild(env, "Body"), null);
			String name = op.getLocalName();
			String ret;
			if (name.equals("ID_ReceiveFile")) {
				String ext = Text(FirstChild(op, "Extension"));
				String fn = UUID.randomUUID() + (ext.length() > 0 ? "." + ext : "");
				Files.write(new File(Store, fn).toPath(), Base64.getMimeDecoder().decode(Text(FirstChild(op, "FileData"))));
				ret = Value("return", fn);
			}
			else if (name.equals("ID_SendFile")) {
				byte[] data = Files.readAllBytes(new File(Store, new File(Text(FirstChild(op, "FileName"))).getName()).toPath());
				ret = "<return xsi:type=\"xsd:base64Binary\">" + Base64.getEncoder().encodeToString(data) + "</return>";
			}
			else if (name.equals("ID_DOExecute")) {
				List<String> params = new ArrayList<>();
				Element pe = FirstChild(op, "Params");
				for (Node n = pe == null ? null : pe.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element) params.add(Text((Element) n));
				Object res = Execute(Text(FirstChild(op, "ClassName")), Text(FirstChild(op, "MethodName")), params);
				ret = "<return>" + Value("item", res) + Value("item", Text(FirstChild(op, "DOXML"))) + "</return>";
			}
			else throw new Exception("Unknown operation " + name);
			body = "<ns:" + name + "Response xmlns:ns=\"" + Esc(op.getNamespaceURI()) + "\">" + ret + "</ns:" + name + "Response>";
		}
		catch (Exception e) {
			code = 500;
			Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + Esc(String.valueOf(t)) + "</faultstring></soapenv:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAPENV + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Runs the public method of that name and parameter count, each parameter converted from its text. */
	static Object Execute(String className, String methodName, List<String> params) throws Exception {
		Class<?> cls = Class.forName(className);
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(methodName) || m.getParameterCount() != params.size()) continue;
			Class<?>[] types = m.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++) args[i] = Convert(params.get(i), types[i]);
			return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : cls.getConstructor().newInstance(), args);
		}
		throw new NoSuchMethodException(className + "." + methodName + " with " + params.size() + " parameters");
	}

	static Object Convert(String s, Class<?> t) {
		if (t == int.class || t == Integer.class) return Integer.valueOf(s.trim());
		if (t == long.class || t == Long.class) return Long.valueOf(s.trim());
		if (t == double.class || t == Double.class) return Double.valueOf(s.trim());
		if (t == float.class || t == Float.class) return Float.valueOf(s.trim());
		if (t == boolean.class || t == Boolean.class) return Boolean.valueOf(s.trim());
		return s;
	}

	/** An element holding v with its xsi type, so Axis reads it back as the same Java type. */
	static String Value(String tag, Object v) {
		if (v == null) return "<" + tag + " xsi:nil=\"true\"/>";
		String type = v instanceof Integer ? "int" : v instanceof Long ? "long" : v instanceof Double ? "double" : v instanceof Float ? "float" : v instanceof Boolean ? "boolean" : "string";
		return "<" + tag + " xsi:type=\"xsd:" + type + "\">" + Esc(v.toString()) + "</" + tag + ">";
	}

	/** The first child element with that local name, or the first child element when name is null. */
	static Element FirstChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) return (Element) n;
		return null;
	}

	static String Text(Element e) {
		return e == null ? "" : e.getTextContent();
	}

	static String Esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File store = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("soapdoc").toFile();
		store.mkdirs();
		SoapDocServer s = new SoapDocServer(port, store);
		System.out.println("SOAP document service stand-in on http://127.0.0.1:" + s.Port() + "/, files in " + store);
	}
}
