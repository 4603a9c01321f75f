// The example user module: its classes are compiled by javac, then run through ./superjava.
module example {
	requires com.calnolio.base;
	// static: needed when compiling, optional at run time.
	requires static annotations;
}
