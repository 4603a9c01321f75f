// Part of the stand-in for the SuperJava framework: the node of a class that is no enum (abstract ones included).
package com.calnolio.compile_ast.node;

import java.util.function.Function;

public final class ClassNode extends BaseTypeNode {
	ClassNode(org.objectweb.asm.tree.ClassNode classNode, ModuleNode<?> module, Function<String, TypeNode<?>> lookup) {
		super(classNode, module, lookup);
	}
}
