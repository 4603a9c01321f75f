// Part of the stand-in for the SuperJava framework: the mutable builder of a method to generate into a class.
package com.calnolio.compile_superjava.component;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/** Every call changes this builder, so a returned value may be ignored. */
public class NewMethodBuilder {
	private final ClassModifier modifier;
	private final String name;
	private final Type returnType;
	private final List<String> parameterNames = new ArrayList<>();
	private final List<Type> parameterTypes = new ArrayList<>();
	private final List<String> exceptions = new ArrayList<>();
	private int access;
	private @Nullable String signature;

	NewMethodBuilder(@NotNull ClassModifier modifier, @NotNull String name, @NotNull Type returnType) {
		this.modifier = modifier;
		this.name = name;
		this.returnType = returnType;
	}

	/** Sets the access to the flags OR-ed together. */
	public @NotNull NewMethodBuilder setAccess(int... flags) {
		access = 0;
		for (int flag : flags)
			access |= flag;
		return this;
	}

	public @NotNull NewMethodBuilder addParameter(@NotNull String name, @NotNull Type type) {
		parameterNames.add(name);
		parameterTypes.add(type);
		return this;
	}

	public @NotNull NewMethodBuilder addExceptions(@NotNull Type... types) {
		for (Type type : types)
			exceptions.add(type.getInternalName());
		return this;
	}

	/** The generic signature of the method. */
	public @NotNull NewMethodBuilder setSignature(@Nullable String genericSignature) {
		signature = genericSignature;
		return this;
	}

	/** Starts the code; the method joins the class at its endMethod(). */
	public @NotNull NewMethod build() {
		MethodNode node = new MethodNode(Opcodes.ASM9, access, name,
				Type.getMethodDescriptor(returnType, parameterTypes.toArray(Type[]::new)), signature, exceptions.toArray(String[]::new));
		node.visitAnnotation(ClassModifier.GENERATED_BY_SUPER_JAVA, false);
		return new NewMethod(modifier, node, parameterNames.toArray(String[]::new));
	}
}
