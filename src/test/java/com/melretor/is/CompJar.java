/*
 * Compiles two source files at test time with the JDK's system compiler and packs three of the
 * resulting classes into a jar. Tests can then load a component library in the form it ships in.
 * ToolProvider returns a compiler only when running on a JDK, so Build needs one.
 */
package com.melretor.is;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Builds a component library as an application would ship it: a jar whose package "cmp" holds a
 * MyWebEntryPoint with an in-memory table COMP, a public document and a non-public one.
 */
public class CompJar
{
	/**
	 * The entry point adds table COMP with field QTY in its constructor. It counts InitApp calls
	 * and records messages and commands in public lists, so tests can see which callbacks ran.
	 */
	static final String MAIN = "package cmp;\nimport com.melretor.*;\n"
		+ "public class MyWebEntryPoint extends com.melretor.is.WebEntryPoint {\n"
		+ "  public int Inits = 0;\n  public java.util.ArrayList<String> Msgs = new java.util.ArrayList<>();\n"
		+ "  public MyWebEntryPoint(jakarta.servlet.ServletContext ctx) { IMDB.AddField(IMDB.AddTable(\"COMP\"), \"QTY\", IDVariant.INTEGER, 0, 0); }\n"
		+ "  public void InitApp() { Inits++; }\n"
		+ "  public void OnAppMessage(IDVariant m, Object p) { Msgs.add(m.stringValue()); }\n"
		+ "  public void OnCommand(IDVariant c) { Msgs.add(c.stringValue()); }\n}\n";

	/** Writes the library as dir/comp.jar and returns its path. */
	public static String Build(Path dir) throws Exception
	{
		Path src = Files.createDirectories(dir.resolve("src/cmp")), out = Files.createDirectories(dir.resolve("out"));
		Files.writeString(src.resolve("MyWebEntryPoint.java"), MAIN);
		// Hidden is package-private in the same source file, yet it still compiles to its own
		// cmp/Hidden.class, which goes into the jar.
		Files.writeString(src.resolve("Doc.java"), "package cmp;\npublic class Doc extends com.melretor.doc.IDDocument {}\nclass Hidden extends com.melretor.doc.IDDocument {}\n");
		// The class path joins, with the platform path separator, the location of the framework
		// classes and that of the servlet API, each taken from the code source of one of their
		// classes.
		String cp = Path.of(WebEntryPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
			+ Path.of(jakarta.servlet.ServletContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A nonzero result from the compiler means the sources failed to compile. Because null
		// streams are passed, its messages go to the standard error stream.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", cp, "-d", out.toString(),
				src.resolve("MyWebEntryPoint.java").toString(), src.resolve("Doc.java").toString()) != 0)
			throw new IllegalStateException("component does not compile");
		Path jar = dir.resolve("comp.jar");
		try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(jar)))
		{
			// Only these three class files are copied, under cmp/ to match their package.
			for (String c : new String[] { "MyWebEntryPoint", "Doc", "Hidden" })
			{
				j.putNextEntry(new JarEntry("cmp/" + c + ".class"));
				j.write(Files.readAllBytes(out.resolve("cmp/" + c + ".class")));
			}
		}
		return jar.toString();
	}
}
