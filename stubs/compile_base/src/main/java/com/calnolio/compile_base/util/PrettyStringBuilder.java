// Part of the stand-in for the SuperJava framework: the pretty-printing target of nodes (no member is used).
package com.calnolio.compile_base.util;

public class PrettyStringBuilder {}
