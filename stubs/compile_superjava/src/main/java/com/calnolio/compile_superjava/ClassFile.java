// Part of the stand-in for the SuperJava framework: one class file of the directory, as units see it.
package com.calnolio.compile_superjava;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.ClassFileNodes;
import com.calnolio.compile_ast.node.ModuleNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.ClassModifier;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.FileLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

final class ClassFile implements ClassFileToEnhance {
	private final Compilation compilation;
	final org.objectweb.asm.tree.ClassNode node;
	final ClassState state;
	private @Nullable ClassModifier modifier;
	private @Nullable Map<String, List<AbstractInsnNode>> initializers;

	ClassFile(@NotNull Compilation compilation, @NotNull org.objectweb.asm.tree.ClassNode node) {
		this.compilation = compilation;
		this.node = node;
		this.state = compilation.state(node);
	}

	@NotNull String name() {
		return ASMUtils.toFullyQualifiedName(node);
	}

	@Nullable ClassModifier modifierIfAny() {
		return modifier;
	}

	@Override public @NotNull FileLoader getFileLoader() {
		return compilation.classes;
	}

	@Override public void raiseDiagnostic(@NotNull Diagnostic diagnostic) {
		compilation.report(diagnostic);
	}

	@Override public @NotNull FatalErrorException raiseFatalErrorDiagnostic(@NotNull Diagnostic diagnostic) {
		compilation.report(diagnostic);
		return new FatalErrorException(diagnostic);
	}

	@Override public @NotNull org.objectweb.asm.tree.ClassNode getClassNode() {
		return node;
	}

	@Override public org.objectweb.asm.tree.ClassNode getSuperClassNode() {
		return node.superName == null ? null : compilation.classes.getClass(node.superName);
	}

	@Override public @NotNull TypeNode<?> getTypeNode() {
		return compilation.classes.getTypeNode(node.name);
	}

	@Override public @NotNull Type getType() {
		return Type.getObjectType(node.name);
	}

	@Override public @NotNull ClassState getSuperJavaClassState() {
		return state;
	}

	@Override public boolean isInstanceOf(@NotNull String superType) {
		return InheritanceUtil.getInstance(this).isInstanceOf(node, superType);
	}

	@Override public boolean isType() {
		return (node.access & Opcodes.ACC_MODULE) == 0 && !node.name.equals("package-info") && !node.name.endsWith("/package-info");
	}

	@Override public void raiseDiagnosticOnCurrentClass(@NotNull Diagnostic.Kind kind, @NotNull String message, @Nullable Throwable cause) {
		compilation.report(new DefaultDiagnostic(kind, message, name()));
	}

	@Override public @NotNull FatalErrorException raiseFatalErrorOnCurrentClass(@NotNull String message, @Nullable Throwable cause) {
		return raiseFatalErrorDiagnostic(message, name(), cause);
	}

	@Override public @NotNull ClassModifier getClassModifier() {
		if (modifier == null)
			modifier = new ClassModifier(node, compilation.classes::findClass);
		return modifier;
	}

	@Override public @NotNull ModuleNode<?> getModuleNode() {
		return ClassFileNodes.moduleNode(compilation.classes.directoryModule);
	}

	/**
	 * Field initializers are the statements {@code this.f = <expression>} that javac puts after the super
	 * constructor call; taken from the first constructor that calls super(...), up to the first statement of
	 * another kind (an initializer block or the constructor body). Each call returns fresh copies.
	 */
	@Override public @NotNull Optional<List<AbstractInsnNode>> getFieldsInitializer(@NotNull String fieldName) {
		if (initializers == null) {
			initializers = new HashMap<>();
			node.methods.stream().filter(ASMUtils::isConstructor).map(this::readInitializers).filter(Optional::isPresent)
					.findFirst().ifPresent(o -> initializers = o.get());
		}
		List<AbstractInsnNode> code = initializers.get(fieldName);
		if (code == null)
			return Optional.empty();
		Map<LabelNode, LabelNode> labels = new HashMap<>();
		code.stream().filter(i -> i instanceof LabelNode).forEach(l -> labels.put((LabelNode) l, new LabelNode()));
		List<AbstractInsnNode> copy = new ArrayList<>();
		code.forEach(i -> copy.add(i.clone(labels)));
		return Optional.of(copy);
	}

	/** The initializers of a constructor, or empty when it delegates to this(...). */
	private Optional<Map<String, List<AbstractInsnNode>>> readInitializers(MethodNode constructor) {
		Frame<BasicValue>[] frames = compilation.frames(node, constructor);
		InsnList insns = constructor.instructions;
		int i = 0;
		for (; i < insns.size(); i++) {
			if (insns.get(i) instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESPECIAL && call.name.equals("<init>")
					&& frames[i] != null && frames[i].getStackSize() == Type.getArgumentTypes(call.desc).length + 1) {
				if (call.owner.equals(node.name))
					return Optional.empty();
				break;
			}
		}
		Map<String, List<AbstractInsnNode>> found = new HashMap<>();
		List<AbstractInsnNode> statement = new ArrayList<>();
		for (i++; i < insns.size(); i++) {
			AbstractInsnNode insn = insns.get(i);
			if (insn instanceof FrameNode || insn instanceof LineNumberNode)
				continue;
			if (insn instanceof VarInsnNode v && v.var != 0 || insn.getOpcode() == Opcodes.IINC || insn.getOpcode() == Opcodes.RETURN
					|| frames[i] == null || frames[i].getStackSize() == 0 && !statement.isEmpty())
				break;
			if (insn instanceof FieldInsnNode f && f.getOpcode() == Opcodes.PUTFIELD && frames[i].getStackSize() == 2) {
				if (!f.owner.equals(node.name) || statement.isEmpty() || statement.get(0).getOpcode() != Opcodes.ALOAD)
					break;
				found.putIfAbsent(f.name, statement);
				statement = new ArrayList<>();
			} else if (!(insn instanceof LabelNode && statement.isEmpty()))
				statement.add(insn);
		}
		return Optional.of(found);
	}
}
