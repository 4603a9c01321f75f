// Part of the stand-in for the SuperJava framework: a type node built from a class file (used as is for interfaces and annotations).
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.ClassInfo;
import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_base.info.JokerInfo;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InnerClassNode;

class BaseTypeNode implements TypeNode<ClassInfo> {
	private final ClassInfo info;
	private final List<FieldNode> fields;
	private final List<MethodNode> methods;
	private final ModuleNode<?> module;
	private final @Nullable String enclosingName;
	private final Function<String, TypeNode<?>> lookup;

	BaseTypeNode(org.objectweb.asm.tree.ClassNode classNode, ModuleNode<?> module, Function<String, TypeNode<?>> lookup) {
		this.module = module;
		this.lookup = lookup;
		// A nested class's own InnerClasses entry holds its declared access and its outer class;
		// local and anonymous classes name theirs in EnclosingMethod.
		InnerClassNode own = classNode.innerClasses.stream().filter(c -> c.name.equals(classNode.name)).findFirst().orElse(null);
		enclosingName = own != null && own.outerName != null ? own.outerName : classNode.outerClass;
		Function<String, JokerInfo> scope = name -> NodeUtils.findJoker(name, this);
		info = ClassFileNodes.classInfo(classNode, own != null ? own.access : classNode.access, scope);
		fields = classNode.fields.stream().filter(f -> (f.access & Opcodes.ACC_SYNTHETIC) == 0)
				.<FieldNode>map(f -> new Field(this, ClassFileNodes.fieldInfo(f, scope))).toList();
		methods = classNode.methods.stream().filter(m -> (m.access & (Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE)) == 0)
				.map(m -> new MethodNode(ClassFileNodes.methodInfo(m, scope))).toList();
	}

	@Override
	public @NotNull ClassInfo info() { return info; }

	@Override
	public @NotNull List<FieldNode> getFields() { return fields; }

	@Override
	public @NotNull List<MethodNode> getMethods() { return methods; }

	@Override
	public @NotNull ModuleNode<?> module() { return module; }

	@Override
	public @Nullable TypeNode<?> enclosingType() { return enclosingName == null ? null : lookup.apply(enclosingName); }

	@Override
	public String toString() { return info.name.toString(); }

	private record Field(@NotNull TypeNode<?> parent, @NotNull FieldInfo info) implements FieldNode {}
}
