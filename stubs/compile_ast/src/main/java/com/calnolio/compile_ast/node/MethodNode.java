// Part of the stand-in for the SuperJava framework: the node of a method or constructor.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.MethodInfo;

import org.jetbrains.annotations.NotNull;

public record MethodNode(@NotNull MethodInfo info) {}
