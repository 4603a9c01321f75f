// Part of the stand-in for the SuperJava framework: the stand-in compiler's entry points.
package com.calnolio.compile_superjava;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Plays the SuperJava compiler's post-javac step on one directory of class files: the components found through
 * ServiceLoader validate every class and, if no error was raised, enhance them and write the results back.
 */
public final class SuperJava {
	/** The exit code (0 done, 1 errors and nothing written, 2 bad argument) and the printed diagnostic lines. */
	public record Outcome(int exitCode, @NotNull List<String> diagnostics) {}

	private SuperJava() {
	}

	/** Runs the components over classesDir; other classes are looked up in lookupClassPath (jars or directories) and the JDK. */
	public static @NotNull Outcome run(@NotNull Path classesDir, @NotNull List<Path> lookupClassPath, @NotNull List<String> arguments) {
		try (Classes classes = new Classes(classesDir, lookupClassPath)) {
			Compilation compilation = new Compilation(classesDir, classes);
			int exitCode = compilation.run(arguments);
			return new Outcome(exitCode, List.copyOf(compilation.printed()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** {@code [--classpath JARS] CLASSES_DIR [id.key=value ...]}, JARS separated by the platform's path separator. */
	public static void main(String[] args) {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		List<Path> classPath = new ArrayList<>();
		if (rest.size() >= 2 && rest.get(0).equals("--classpath")) {
			for (String entry : rest.get(1).split(File.pathSeparator))
				if (!entry.isEmpty())
					classPath.add(Path.of(entry));
			rest = rest.subList(2, rest.size());
		}
		if (rest.isEmpty() || rest.get(0).startsWith("-")) {
			System.err.println("usage: superjava [--classpath JARS] CLASSES_DIR [id.key=value ...]");
			System.exit(2);
		}
		System.exit(run(Path.of(rest.get(0)), classPath, rest.subList(1, rest.size())).exitCode());
	}
}
