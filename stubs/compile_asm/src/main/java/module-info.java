// Part of the stand-in for the SuperJava framework (compile_asm): ASM helpers.
module com.calnolio.compile_asm {
	requires static annotations;
	requires transitive com.calnolio.compile_base;
	requires transitive com.calnolio.compile_ast;
	requires transitive org.objectweb.asm;
	requires transitive org.objectweb.asm.tree;
	requires transitive org.objectweb.asm.commons;
	requires transitive org.objectweb.asm.tree.analysis;

	exports com.calnolio.compile_asm;
}
