/*
 * Writes each source text into a fresh temporary folder and compiles it with the javac
 * ToolProvider against RUNTIME_JAR into a second temporary folder, which it keeps. superJava then
 * runs the compiler over that folder in place. load reads the folder as it stands, so it sees
 * enhanced classes only after superJava has run.
 */
package com.calnolio.base_superjava;

import com.calnolio.compile_superjava.SuperJava;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.spi.ToolProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Test helper: compiles a user's sources with javac against the runtime stand-in, runs the
 * stand-in compiler over the classes as a user would, and loads the written classes.
 */
public final class UserClasses {

	/**
	 * Taken from the runtime.jar system property once at class initialization; every compile, run
	 * and load uses this one jar.
	 */
	public static final Path RUNTIME_JAR = Path.of(System.getProperty("runtime.jar"));

	public final Path dir;

	private UserClasses(@NotNull Path dir) {
		this.dir = dir;
	}

	/**
	 * Compiles the sources, each given as its whole text; the file name is taken from the first
	 * public or final top-level type, or module-info.
	 */
	@NotNull
	public static UserClasses compile(@NotNull String... sources) {
		try {
			Path src = Files.createTempDirectory("user-src");
			Path out = Files.createTempDirectory("user-classes");
			// -parameters stores the parameter names in the class files.
			List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-parameters"));
			boolean module = false;
			for (String source : sources) {
				Path file = src.resolve(fileName(source));
				// A single module-info among the sources switches the whole compilation to the
				// module path.
				module |= file.endsWith("module-info.java");
				Files.writeString(file, source);
				args.add(file.toString());
			}
			// Inserted at the front so the path option precedes the file names; with a descriptor
			// the runtime jar goes on --module-path, so its requires clause can resolve.
			args.addAll(0, List.of(module ? "--module-path" : "--class-path", RUNTIME_JAR.toString()));
			StringWriter errors = new StringWriter();
			// Output and error streams both go to one writer, so the AssertionError carries
			// javac's whole report.
			int code = ToolProvider.findFirst("javac").orElseThrow().run(new PrintWriter(errors), new PrintWriter(errors), args.toArray(new String[0]));
			if (code != 0) {
				throw new AssertionError("javac failed:\n" + errors);
			}
			return new UserClasses(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String fileName(String source) {
		// Anything containing "module " and no "class " counts as a descriptor, e.g. "module shop
		// { requires com.calnolio.base; }" becomes module-info.java.
		if (source.contains("module ") && !source.contains("class ")) {
			return "module-info.java";
		}
		// The first keyword followed by whitespace and a name decides the file: in "public final
		// class Outer { private static final class Priv" it is Outer, giving Outer.java;
		// "Name.class," does not match because no whitespace follows class.
		var matcher = java.util.regex.Pattern.compile("(?:class|interface|enum|@interface)\\s+(\\w+)").matcher(source);
		if (!matcher.find()) {
			throw new IllegalArgumentException("No type in " + source);
		}
		return matcher.group(1) + ".java";
	}

	/** Runs the stand-in compiler over the classes with the given component arguments. */
	@NotNull
	public SuperJava.Outcome superJava(@NotNull String... arguments) {
		return SuperJava.run(dir, List.of(RUNTIME_JAR), List.of(arguments));
	}

	/** Loads the classes as written, with the runtime stand-in, in a fresh class loader. */
	@NotNull
	public Class<?> load(@NotNull String name) {
		try {
			// Each call creates a new loader whose parent is the platform loader, so the test's
			// own classpath is hidden and two calls give two distinct copies of the same class and
			// of the runtime.
			return new URLClassLoader(new URL[]{dir.toUri().toURL(), RUNTIME_JAR.toUri().toURL()},
					ClassLoader.getPlatformClassLoader()).loadClass(name);
		} catch (MalformedURLException | ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
