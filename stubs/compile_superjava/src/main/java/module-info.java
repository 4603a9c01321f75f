// Part of the stand-in for the SuperJava framework (compile_superjava): the component API and the
// stand-in compiler that loads components and runs them over a directory of class files.
module com.calnolio.compile_superjava {
	requires static annotations;
	requires transitive com.calnolio.compile_asm;
	requires transitive org.objectweb.asm.util;
	requires org.apache.logging.log4j;

	exports com.calnolio.compile_superjava;
	exports com.calnolio.compile_superjava.component;

	uses com.calnolio.compile_superjava.component.SuperJavaComponent;
}
