// Part of the stand-in for the SuperJava framework: the access level of a member or type.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_base.modifier.Modifier;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;

public enum Visibility {
	PUBLIC("public"), PROTECTED("protected"), PACKAGE("package-private"), PRIVATE("private");

	private final String label;

	Visibility(String label) { this.label = label; }

	public @NotNull String getLabel() { return label; }

	/** From the field's modifiers; fallback when it has no access modifier. */
	public static @NotNull Visibility of(@NotNull FieldInfo info, @NotNull Visibility fallback) {
		return info.modifiers.contains(Modifier.PUBLIC) ? PUBLIC : info.modifiers.contains(Modifier.PROTECTED) ? PROTECTED
				: info.modifiers.contains(Modifier.PRIVATE) ? PRIVATE : fallback;
	}

	/** From class-file access flags. */
	public static @NotNull Visibility fromAccess(int access) {
		return (access & Opcodes.ACC_PUBLIC) != 0 ? PUBLIC : (access & Opcodes.ACC_PROTECTED) != 0 ? PROTECTED
				: (access & Opcodes.ACC_PRIVATE) != 0 ? PRIVATE : PACKAGE;
	}
}
