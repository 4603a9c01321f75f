// Part of the stand-in for the SuperJava framework: a constant value, e.g. of an annotation element.
package com.calnolio.compile_base.literal;

public interface Literal {}
