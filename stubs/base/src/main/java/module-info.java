// Part of the runtime stand-in (com.calnolio.base): the types users' classes and the generated code use.
module com.calnolio.base {
	requires static annotations;

	exports com.calnolio.base.superjava;
	exports com.calnolio.base.scotty;
	exports com.calnolio.base.scotty.underthehood;

	uses com.calnolio.base.scotty.underthehood.ScottysAgent;
}
