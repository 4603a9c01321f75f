// Part of the stand-in for the SuperJava framework (compile_base): names, infos, literals and helpers.
module com.calnolio.compile_base {
	requires static annotations;

	exports com.calnolio.compile_base.info;
	exports com.calnolio.compile_base.info.common;
	exports com.calnolio.compile_base.literal;
	exports com.calnolio.compile_base.modifier;
	exports com.calnolio.compile_base.name;
	exports com.calnolio.compile_base.util;
}
