// Part of the stand-in for the SuperJava framework: one run of the components over a directory of class files.
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.SuperJavaCommons.TYPE_ENHANCED_BY_SUPER_JAVA;
import static com.calnolio.compile_superjava.SuperJavaCommons.TYPE_GENERATED_BY_SUPER_JAVA;

import com.calnolio.compile_asm.InvalidClassFileException;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FileCreator;
import com.calnolio.compile_superjava.component.FileLoader;
import com.calnolio.compile_superjava.component.FinalizeContext;
import com.calnolio.compile_superjava.component.Finalizer;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.component.Validator;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

final class Compilation implements FinalizeContext, FileCreator {
	private final Path directory;
	final Classes classes;
	private final List<ClassFile> files = new ArrayList<>();
	private final List<Diagnostic> diagnostics = new ArrayList<>();
	private final List<String> printed = new ArrayList<>();
	private final Map<ClassNode, ClassState> states = new IdentityHashMap<>();
	private final Map<MethodNode, Frame<BasicValue>[]> frames = new IdentityHashMap<>();
	/** Files to write at the end, only if no error was raised. */
	private final Map<Path, byte[]> output = new LinkedHashMap<>();

	private interface Work {
		void run() throws FatalErrorException;
	}

	Compilation(@NotNull Path directory, @NotNull Classes classes) throws IOException {
		this.directory = directory;
		this.classes = classes;
		try (Stream<Path> walk = Files.walk(directory)) {
			for (Path file : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
				String name = directory.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
				if (!name.startsWith("META-INF/"))
					files.add(new ClassFile(this, classes.getClass(name.substring(0, name.length() - ".class".length()))));
			}
		}
	}

	/** Steps 1-5 of the run; returns the exit code. */
	int run(@NotNull List<String> arguments) throws IOException {
		List<SuperJavaComponent> components = ServiceLoader.load(SuperJavaComponent.class, Compilation.class.getClassLoader()).stream().map(ServiceLoader.Provider::get)
				.sorted(Comparator.comparing(SuperJavaComponent::getId)).toList();
		for (String argument : arguments) {
			int dot = argument.indexOf('.'), equals = argument.indexOf('=');
			try {
				SuperJavaComponent component = components.stream()
						.filter(c -> dot > 0 && equals > dot && c.getId().equals(argument.substring(0, dot))).findFirst()
						.orElseThrow(() -> new IllegalArgumentException(String.format(
								"Invalid argument '%s': expected <component>.<key>=<value> with one of the components %s.", argument,
								components.stream().map(SuperJavaComponent::getId).toList())));
				component.handleArgument(argument.substring(dot + 1, equals), argument.substring(equals + 1));
			} catch (IllegalArgumentException e) {
				print("error: " + e.getMessage());
				return 2;
			}
		}
		List<Validator> validators = units(components, SuperJavaComponent::getValidators);
		List<MethodHierarchyValidator> hierarchyValidators = units(components, SuperJavaComponent::getMethodHierarchyValidators);
		for (ClassFile file : files)
			for (Validator validator : validators)
				execute(validator, file, () -> validator.validate(file));
		for (MethodHierarchyValidator validator : hierarchyValidators)
			for (ClassFile file : files)
				if (file.isType() && validator.shouldValidateMethodHierarchyOfClass(file))
					validateHierarchy(validator, file);
		if (hasErrors())
			return 1;
		List<Enhancer> enhancers = units(components, SuperJavaComponent::getEnhancers);
		for (ClassFile file : files)
			for (Enhancer enhancer : enhancers)
				execute(enhancer, file, () -> enhancer.enhance(file));
		for (Finalizer finalizer : units(components, SuperJavaComponent::getFinalizers))
			execute(finalizer, null, () -> finalizer.finalizeExecutionRound(this));
		for (ClassFile file : files) {
			ClassModifier modifier = file.modifierIfAny();
			if (modifier != null && modifier.isModified())
				execute(null, file, () -> output.put(path(file.node.name), changedClass(file, modifier)));
		}
		if (hasErrors())
			return 1;
		for (Map.Entry<Path, byte[]> file : output.entrySet())
			if (!Files.exists(file.getKey()) || !Arrays.equals(Files.readAllBytes(file.getKey()), file.getValue()))
				Files.write(Files.createDirectories(file.getKey().getParent()).resolve(file.getKey().getFileName()), file.getValue());
		return 0;
	}

	/** The units of all components, each component's sorted by id so that runs are reproducible. */
	private static <U extends ExecutionUnit> List<U> units(List<SuperJavaComponent> components,
			Function<SuperJavaComponent, Set<U>> get) {
		return components.stream().flatMap(c -> get.apply(c).stream().sorted(Comparator.comparing(ExecutionUnit::getId))).toList();
	}

	/** Runs a unit's work; a fatal error ends only that work, and an unexpected exception becomes an error. */
	private void execute(@Nullable ExecutionUnit unit, @Nullable ClassFile file, Work work) {
		try {
			work.run();
		} catch (FatalErrorException e) {
			if (diagnostics.stream().noneMatch(d -> d == e.getDiagnostic()))
				report(e.getDiagnostic());
		} catch (RuntimeException e) {
			e.printStackTrace();
			report(DefaultDiagnostic.error((unit == null ? "Writing the class" : unit.getId()) + " failed: " + e)
					.setLocation(file == null ? null : file.name()).build());
		}
	}

	/** Pairs each overridable method with every method it overrides in a superclass or superinterface. */
	private void validateHierarchy(MethodHierarchyValidator validator, ClassFile file) {
		ClassNode node = file.node;
		// The descriptors a method overrides: its own and those of the bridges that call it.
		Map<MethodNode, Set<String>> overriding = new LinkedHashMap<>();
		for (MethodNode m : node.methods)
			if (overridable(m) && (m.access & Opcodes.ACC_BRIDGE) == 0)
				overriding.put(m, new LinkedHashSet<>(List.of(m.desc)));
		for (MethodNode bridge : node.methods)
			if ((bridge.access & Opcodes.ACC_BRIDGE) != 0)
				for (AbstractInsnNode insn : bridge.instructions)
					if (insn instanceof MethodInsnNode call && call.owner.equals(node.name) && call.name.equals(bridge.name))
						overriding.forEach((m, descs) -> {
							if (m.name.equals(call.name) && m.desc.equals(call.desc))
								descs.add(bridge.desc);
						});
		List<ClassNode> supertypes = supertypes(node);
		overriding.forEach((method, descs) -> {
			for (ClassNode supertype : supertypes)
				for (MethodNode parent : supertype.methods)
					if (overridable(parent) && (parent.access & Opcodes.ACC_SYNTHETIC) == 0 && parent.name.equals(method.name)
							&& descs.contains(parent.desc) && visibleFrom(parent, supertype, node))
						execute(validator, file, () -> validator.validateMethodHierarchy(new ClassMethod(this, node, method),
								new ClassMethod(this, supertype, parent), new ArrayList<>()));
		});
	}

	private static boolean overridable(MethodNode m) {
		return (m.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) == 0 && !m.name.startsWith("<");
	}

	private static boolean visibleFrom(MethodNode parent, ClassNode owner, ClassNode sub) {
		return (parent.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) != 0 || packageOf(owner).equals(packageOf(sub));
	}

	private static String packageOf(ClassNode node) {
		return node.name.substring(0, Math.max(0, node.name.lastIndexOf('/')));
	}

	/** All known superclasses and superinterfaces, transitively, nearest first. */
	private List<ClassNode> supertypes(ClassNode node) {
		List<ClassNode> found = new ArrayList<>();
		Set<String> seen = new HashSet<>(Set.of(node.name));
		for (int i = -1; i < found.size(); i++) {
			ClassNode current = i < 0 ? node : found.get(i);
			List<String> names = new ArrayList<>();
			if (current.superName != null)
				names.add(current.superName);
			names.addAll(current.interfaces);
			for (String name : names) {
				ClassNode supertype = seen.add(name) ? classes.findClass(name) : null;
				if (supertype != null)
					found.add(supertype);
			}
		}
		return found;
	}

	/** The changed class with the marks: EnhancedBySuperJava on the class and on the methods marked enhanced. */
	private byte[] changedClass(ClassFile file, ClassModifier modifier) {
		ClassNode result = modifier.getResult();
		if ((result.access & Opcodes.ACC_MODULE) == 0) {
			result.invisibleAnnotations = withMark(result.invisibleAnnotations, TYPE_ENHANCED_BY_SUPER_JAVA.getDescriptor());
			for (MethodNode m : result.methods)
				if (file.state.enhancedMethods.contains(new Method(m.name, m.desc)))
					m.invisibleAnnotations = withMark(m.invisibleAnnotations, TYPE_ENHANCED_BY_SUPER_JAVA.getDescriptor());
		}
		return modifier.toByteArray();
	}

	private static List<AnnotationNode> withMark(@Nullable List<AnnotationNode> annotations, String descriptor) {
		List<AnnotationNode> list = annotations == null ? new ArrayList<>() : annotations;
		if (list.stream().noneMatch(a -> a.desc.equals(descriptor)))
			list.add(new AnnotationNode(descriptor));
		return list;
	}

	private Path path(String internalName) {
		return directory.resolve(internalName + ".class");
	}

	void report(@NotNull Diagnostic diagnostic) {
		diagnostics.add(diagnostic);
		print(diagnostic.getKind().name().toLowerCase() + ": " + (diagnostic.getLocation() == null ? "" : diagnostic.getLocation() + ": ")
				+ diagnostic.getMessage());
	}

	private void print(String line) {
		printed.add(line);
		System.err.println(line);
	}

	@NotNull List<String> printed() {
		return printed;
	}

	private boolean hasErrors() {
		return diagnostics.stream().anyMatch(d -> d.getKind() == Diagnostic.Kind.ERROR);
	}

	@NotNull ClassState state(@NotNull ClassNode node) {
		return states.computeIfAbsent(node, ClassState::new);
	}

	/** The Analyzer frames of a method (BasicInterpreter), computed once. */
	Frame<BasicValue>[] frames(@NotNull ClassNode owner, @NotNull MethodNode method) {
		Frame<BasicValue>[] result = frames.get(method);
		if (result == null) {
			try {
				result = new Analyzer<>(new BasicInterpreter()).analyze(owner.name, method);
			} catch (AnalyzerException e) {
				throw new InvalidClassFileException(owner, "cannot analyze " + method.name + method.desc, e);
			}
			frames.put(method, result);
		}
		return result;
	}

	// FinalizeContext

	@Override public @NotNull FileCreator getFileCreator() {
		return this;
	}

	@Override public @NotNull FileLoader getFileLoader() {
		return classes;
	}

	@Override public @NotNull ClassModifier modifyModuleDescriptor(@Nullable String moduleName) {
		return files.stream().filter(f -> f.node.module != null && f.node.module.name.equals(moduleName)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No descriptor of module " + moduleName + " in " + directory))
				.getClassModifier();
	}

	@Override public void raiseDiagnostic(@NotNull Diagnostic diagnostic) {
		report(diagnostic);
	}

	// FileCreator

	@Override public @NotNull ClassModifier createClass(int version, @NotNull String internalName, int access, @Nullable String signature,
			@Nullable String superName, @Nullable String[] interfaces) {
		ClassNode node = new ClassNode();
		node.visit(version, access, internalName, signature, superName == null ? "java/lang/Object" : superName, interfaces);
		return new ClassModifier(node, classes::findClass);
	}

	/** Adds the GeneratedBySuperJava mark; the directory holds one module, so moduleName only documents the caller's intent. */
	@Override public void writeClassFile(@NotNull byte[] bytes, boolean overwrite, @Nullable String moduleName) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		node.invisibleAnnotations = withMark(node.invisibleAnnotations, TYPE_GENERATED_BY_SUPER_JAVA.getDescriptor());
		ClassWriter writer = new ClassWriter(0);
		node.accept(writer);
		put(path(node.name), writer.toByteArray(), overwrite);
	}

	@Override public void writeResource(@NotNull Path relativePath, @NotNull Supplier<? extends InputStream> data, boolean overwrite) {
		try (InputStream in = data.get()) {
			put(directory.resolve(relativePath), in.readAllBytes(), overwrite);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void put(Path file, byte[] bytes, boolean overwrite) {
		if (overwrite || !Files.exists(file) && !output.containsKey(file))
			output.put(file, bytes);
	}
}
