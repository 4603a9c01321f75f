// Part of the stand-in for the SuperJava framework: one class file of the directory, as enhancers see it.
package com.calnolio.compile_superjava.component;

import com.calnolio.compile_ast.node.ModuleNode;
import java.util.List;
import java.util.Optional;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.AbstractInsnNode;

public interface ClassFileToEnhance extends ClassFileToValidate {
	@NotNull ClassModifier getClassModifier();

	/** The instructions that initialize the field in the constructor, from the ALOAD 0 up to before its PUTFIELD. */
	@NotNull Optional<List<AbstractInsnNode>> getFieldsInitializer(@NotNull String fieldName);

	@NotNull ModuleNode<?> getModuleNode();
}
