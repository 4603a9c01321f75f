// Part of the stand-in for the SuperJava framework: checks one class file.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

public interface Validator extends ExecutionUnit {
	void validate(@NotNull ClassFileToValidate classFile) throws FatalErrorException;
}
