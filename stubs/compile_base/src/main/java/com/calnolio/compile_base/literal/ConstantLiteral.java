// Part of the stand-in for the SuperJava framework: any other annotation constant.
package com.calnolio.compile_base.literal;

import org.jetbrains.annotations.NotNull;

/** A String, a boxed primitive other than Integer, or (for a class literal) the org.objectweb.asm.Type. */
public record ConstantLiteral(@NotNull Object value) implements Literal {}
