// Part of the stand-in for the SuperJava framework: an enum constant.
package com.calnolio.compile_base.literal;

import com.calnolio.compile_base.name.TypeName;

import org.jetbrains.annotations.NotNull;

public record EnumLiteral(@NotNull TypeName type, @NotNull String name) implements Literal {}
