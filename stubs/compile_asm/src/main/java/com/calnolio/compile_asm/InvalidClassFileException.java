// Part of the stand-in for the SuperJava framework (compile_asm): thrown when a class file cannot be analysed.
package com.calnolio.compile_asm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;

/** Unchecked: the class file is not valid (e.g. ASM's Analyzer failed on one of its methods). */
public class InvalidClassFileException extends RuntimeException {
	public InvalidClassFileException(@NotNull ClassNode classNode, @Nullable String message, @Nullable Throwable cause) {
		super("Invalid class file of " + ASMUtils.toFullyQualifiedName(classNode) + ": " + message, cause);
	}
}
