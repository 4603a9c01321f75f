// Part of the stand-in for the SuperJava framework (compile_asm): an ASM Method that also carries its thrown types.
package com.calnolio.compile_asm;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/** A {@link Method} plus the types in its throws clause. Equality stays that of Method (name and descriptor). */
public class ExtendedMethod extends Method {
	private final Type[] exceptionTypes;

	public ExtendedMethod(@NotNull String name, @NotNull Type returnType, @NotNull Type[] argumentTypes, @NotNull Type[] exceptionTypes) {
		super(name, returnType, argumentTypes);
		this.exceptionTypes = exceptionTypes.clone();
	}

	/** From a complete method descriptor, e.g. {@code (La/B;)Ljava/lang/Object;}. */
	public static @NotNull ExtendedMethod from(@NotNull String name, @NotNull String descriptor, @NotNull Type[] exceptionTypes) {
		return new ExtendedMethod(name, Type.getReturnType(descriptor), Type.getArgumentTypes(descriptor), exceptionTypes);
	}

	public @NotNull Type[] getExceptionTypes() {
		return exceptionTypes.clone();
	}
}
