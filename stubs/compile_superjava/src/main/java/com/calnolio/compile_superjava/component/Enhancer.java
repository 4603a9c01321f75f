// Part of the stand-in for the SuperJava framework: changes one class file.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

public interface Enhancer extends ExecutionUnit {
	void enhance(@NotNull ClassFileToEnhance classFile) throws FatalErrorException;
}
