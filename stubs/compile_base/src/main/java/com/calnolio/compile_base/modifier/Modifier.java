// Part of the stand-in for the SuperJava framework: the modifiers of types, fields and methods.
package com.calnolio.compile_base.modifier;

public enum Modifier { PUBLIC, PROTECTED, PRIVATE, STATIC, FINAL, ABSTRACT, TRANSIENT }
