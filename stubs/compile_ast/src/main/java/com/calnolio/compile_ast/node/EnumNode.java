// Part of the stand-in for the SuperJava framework: the node of an enum or of an enum constant's body class.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.ClassInfo;

import java.util.function.Function;

/** I is the info type; every type node's info is a ClassInfo here. */
public final class EnumNode<I extends ClassInfo> extends BaseTypeNode {
	EnumNode(org.objectweb.asm.tree.ClassNode classNode, ModuleNode<?> module, Function<String, TypeNode<?>> lookup) {
		super(classNode, module, lookup);
	}
}
