/**
 * Declares the module's compiler and ASM dependencies, exports the beam, equals_hashcode and open
 * packages, and registers four components as `SuperJavaComponent` service providers.
 */
module com.calnolio.base_superjava {
	requires com.calnolio.compile_asm;
	requires com.calnolio.compile_ast;
	requires com.calnolio.compile_base;
	requires com.calnolio.compile_superjava;
	requires org.objectweb.asm.tree;

	requires annotations;
	requires org.apache.logging.log4j;
	requires org.objectweb.asm.commons;
	requires org.objectweb.asm.util;

	exports com.calnolio.base_superjava.beam;
	exports com.calnolio.base_superjava.equals_hashcode;
	exports com.calnolio.base_superjava.open;

	// A provider need not sit in an exported package, so `BaseComponent` is still found by
	// `ServiceLoader` although its package is not exported.
	provides com.calnolio.compile_superjava.component.SuperJavaComponent with
			com.calnolio.base_superjava.base.BaseComponent,
			com.calnolio.base_superjava.beam.BeamComponent,
			com.calnolio.base_superjava.equals_hashcode.EqualsHashCodeComponent,
			com.calnolio.base_superjava.open.OpenComponent;
}
