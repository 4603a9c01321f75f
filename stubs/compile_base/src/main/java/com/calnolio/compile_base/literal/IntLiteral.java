// Part of the stand-in for the SuperJava framework: an int constant.
package com.calnolio.compile_base.literal;

public record IntLiteral(int value) implements Literal {}
