// Part of the stand-in for the SuperJava framework (compile_ast): type, field, method and module nodes.
module com.calnolio.compile_ast {
	requires static annotations;
	requires transitive com.calnolio.compile_base;
	requires transitive org.objectweb.asm.tree;

	exports com.calnolio.compile_ast.node;
}
