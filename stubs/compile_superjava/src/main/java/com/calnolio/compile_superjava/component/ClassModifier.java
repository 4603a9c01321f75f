// Part of the stand-in for the SuperJava framework: edits one class through generated methods and transforming visitors.
package com.calnolio.compile_superjava.component;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class ClassModifier {
	/** The invisible mark of every method generated through a ClassModifier. */
	static final String GENERATED_BY_SUPER_JAVA = "Lcom/calnolio/base/superjava/GeneratedBySuperJava;";
	private static final String OBJECT = "java/lang/Object";

	/** Creates a visitor that rewrites the class into write; read is the tree it is fed from. */
	@FunctionalInterface
	public interface VisitorFactory {
		@NotNull ClassVisitor create(@NotNull ClassNode write, @NotNull ClassNode read);
	}

	private final ClassNode classNode;
	private final Function<String, ClassNode> classLookup;
	private final List<VisitorFactory> visitors = new ArrayList<>();
	private final List<MethodNode> methods = new ArrayList<>();
	private @Nullable ClassNode result;
	private int lambdaCount;

	/** Edits the class whose current tree is classNode; classLookup maps an internal name to its tree (null: unknown). */
	public ClassModifier(@NotNull ClassNode classNode, @NotNull Function<String, ClassNode> classLookup) {
		this.classNode = classNode;
		this.classLookup = classLookup;
	}

	public @NotNull Type getType() {
		return Type.getObjectType(classNode.name);
	}

	/** True once a method was generated or a visitor registered. */
	public boolean isModified() {
		return !methods.isEmpty() || !visitors.isEmpty();
	}

	/** Starts a method that is added to the class when its endMethod() is called. */
	public @NotNull NewMethodBuilder newMethod(@NotNull String name, @NotNull Type returnType) {
		return new NewMethodBuilder(this, name, returnType);
	}

	/** Registers a transforming visitor; visitors run in registration order when the class is written. */
	public void accept(@NotNull VisitorFactory factory) {
		visitors.add(factory);
	}

	/** Ends the class: the visitors are applied and the generated methods added. */
	public void endClass() {
		getResult();
	}

	/** The class as read, passed once through each visitor in order, plus the methods generated in this run. */
	public @NotNull ClassNode getResult() {
		if (result == null) {
			ClassNode current = classNode;
			for (VisitorFactory factory : visitors) {
				// Fed through a ClassReader: a tree's ModuleNode.accept never calls visitEnd on the module visitor.
				ClassWriter bytes = new ClassWriter(0);
				current.accept(bytes);
				ClassNode next = new ClassNode();
				new ClassReader(bytes.toByteArray()).accept(factory.create(next, current), 0);
				current = next;
			}
			if (current == classNode)
				classNode.accept(current = new ClassNode());
			current.methods.addAll(methods);
			result = current;
		}
		return result;
	}

	/** getResult() written with frames and maxima recomputed; common superclasses come from classLookup. */
	public byte[] toByteArray() {
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			@Override
			protected String getCommonSuperClass(String type1, String type2) {
				if (isInterface(type1) || isInterface(type2))
					return OBJECT;
				Set<String> supers = new HashSet<>();
				for (String s = type1; s != null; s = superName(s))
					supers.add(s);
				for (String s = type2; s != null; s = superName(s))
					if (supers.contains(s))
						return s;
				return OBJECT;
			}
		};
		getResult().accept(writer);
		return writer.toByteArray();
	}

	private @Nullable ClassNode lookup(String internalName) {
		return internalName.equals(classNode.name) ? classNode : classLookup.apply(internalName);
	}

	private boolean isInterface(String internalName) {
		ClassNode node = lookup(internalName);
		return node != null && (node.access & Opcodes.ACC_INTERFACE) != 0;
	}

	/** The superclass; an unknown class counts as a direct subclass of Object. */
	private @Nullable String superName(String internalName) {
		if (internalName.equals(OBJECT))
			return null;
		ClassNode node = lookup(internalName);
		return node == null || node.superName == null ? OBJECT : node.superName;
	}

	boolean isInterface() {
		return (classNode.access & Opcodes.ACC_INTERFACE) != 0;
	}

	/** Called by NewMethod.endMethod. */
	void addMethod(@NotNull MethodNode method) {
		methods.add(method);
		if (result != null)
			result.methods.add(method);
	}

	/** A fresh name for the synthetic method holding a lambda body of the given method, javac style. */
	@NotNull String lambdaName(@NotNull String enclosingMethod) {
		String base = "lambda$" + switch (enclosingMethod) {
			case "<init>" -> "new";
			case "<clinit>" -> "static";
			default -> enclosingMethod;
		} + "$";
		String name;
		do
			name = base + lambdaCount++;
		while (hasMethod(name));
		return name;
	}

	private boolean hasMethod(String name) {
		return classNode.methods.stream().anyMatch(m -> m.name.equals(name));
	}
}
