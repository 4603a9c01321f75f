// Part of the stand-in for the SuperJava framework: an array of constants.
package com.calnolio.compile_base.literal;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public record ArrayLiteral(@NotNull List<Literal> values) implements Literal {}
