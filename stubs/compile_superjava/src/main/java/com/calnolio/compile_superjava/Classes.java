// Part of the stand-in for the SuperJava framework: finds classes in the directory, the lookup class path and the JDK.
package com.calnolio.compile_superjava;

import com.calnolio.compile_ast.node.ClassFileNodes;
import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_superjava.component.FileLoader;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** Looks in the directory first, then the lookup class path (jars or directories) in order, then the JDK. */
final class Classes implements FileLoader, Closeable {
	/** A place class files are read from, with the name of the module they belong to (null: unnamed). */
	private record Root(Path path, @Nullable String module) {}

	private record Entry(ClassNode node, @Nullable String module) {}

	private final List<Root> roots = new ArrayList<>();
	private final List<FileSystem> jars = new ArrayList<>();
	private final FileSystem jrt = FileSystems.getFileSystem(URI.create("jrt:/"));
	private final Map<String, Optional<Entry>> entries = new HashMap<>();
	private final Map<String, TypeNode<?>> typeNodes = new HashMap<>();
	final @Nullable String directoryModule;

	Classes(@NotNull Path directory, @NotNull List<Path> lookupClassPath) throws IOException {
		directoryModule = moduleName(directory);
		roots.add(new Root(directory, directoryModule));
		for (Path p : lookupClassPath) {
			Path root = p;
			if (Files.isRegularFile(p)) {
				FileSystem jar = FileSystems.newFileSystem(p);
				jars.add(jar);
				root = jar.getPath("/");
			}
			roots.add(new Root(root, moduleName(root)));
		}
	}

	private static @Nullable String moduleName(Path root) throws IOException {
		Path descriptor = root.resolve("module-info.class");
		return Files.isRegularFile(descriptor) ? read(descriptor).module.name : null;
	}

	private static ClassNode read(Path file) throws IOException {
		ClassNode node = new ClassNode();
		new ClassReader(Files.readAllBytes(file)).accept(node, 0);
		return node;
	}

	private static String internal(String name) {
		return name.indexOf('/') >= 0 ? name : name.replace('.', '/');
	}

	private Optional<Entry> entry(String name) {
		String internal = internal(name);
		Optional<Entry> entry = entries.get(internal);
		if (entry == null) {
			entry = find(internal);
			entries.put(internal, entry);
		}
		return entry;
	}

	private Optional<Entry> find(String internal) {
		if (internal.isEmpty() || internal.contains("[") || internal.contains(";"))
			return Optional.empty();
		try {
			for (Root root : roots) {
				Path file = root.path.resolve(internal + ".class");
				if (Files.isRegularFile(file))
					return Optional.of(new Entry(read(file), root.module));
			}
			int slash = internal.lastIndexOf('/');
			Path packageDir = slash < 0 ? null : jrt.getPath("/packages", internal.substring(0, slash).replace('/', '.'));
			if (packageDir == null || !Files.isDirectory(packageDir))
				return Optional.empty();
			try (Stream<Path> modules = Files.list(packageDir)) {
				for (Path module : (Iterable<Path>) modules::iterator) {
					String moduleName = module.getFileName().toString();
					Path file = jrt.getPath("/modules", moduleName, internal + ".class");
					if (Files.isRegularFile(file))
						return Optional.of(new Entry(read(file), moduleName));
				}
			}
			return Optional.empty();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override public @Nullable ClassNode findClass(@NotNull String name) {
		return entry(name).map(Entry::node).orElse(null);
	}

	private @Nullable TypeNode<?> findTypeNode(@NotNull String name) {
		Entry entry = entry(name).orElse(null);
		if (entry == null)
			return null;
		TypeNode<?> node = typeNodes.get(entry.node.name);
		if (node == null) {
			node = ClassFileNodes.typeNode(entry.node, ClassFileNodes.moduleNode(entry.module), this::findTypeNode);
			typeNodes.put(entry.node.name, node);
		}
		return node;
	}

	@Override public @NotNull TypeNode<?> getTypeNode(@NotNull String name) {
		TypeNode<?> node = findTypeNode(name);
		if (node == null)
			throw new IllegalArgumentException("Unknown class " + name);
		return node;
	}

	@Override public @NotNull ModuleNode<?> getUnnamedModuleNode() {
		return ClassFileNodes.moduleNode(null);
	}

	@Override public void close() throws IOException {
		for (FileSystem jar : jars)
			jar.close();
	}
}
