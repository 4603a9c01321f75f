// Part of the stand-in for the SuperJava framework: a class's exclusions and the marks of earlier runs.
package com.calnolio.compile_superjava;

import static com.calnolio.compile_superjava.SuperJavaCommons.TYPE_ENHANCED_BY_SUPER_JAVA;
import static com.calnolio.compile_superjava.SuperJavaCommons.TYPE_GENERATED_BY_SUPER_JAVA;
import static com.calnolio.compile_superjava.SuperJavaCommons.TYPE_NO_SUPER_JAVA;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.component.SuperJavaClassState;
import java.util.LinkedHashSet;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;

/** Reads the annotations of the class as it was read; the methods marked enhanced in this run are collected. */
final class ClassState implements SuperJavaClassState {
	private final ClassNode node;
	final Set<Method> enhancedMethods = new LinkedHashSet<>();

	ClassState(@NotNull ClassNode node) {
		this.node = node;
	}

	private boolean classHas(Type annotation) {
		return ASMUtils.findSingleAnnotation(annotation.getDescriptor(), node).isPresent();
	}

	private boolean methodHas(Method method, Type annotation) {
		return node.methods.stream().anyMatch(m -> m.name.equals(method.getName()) && m.desc.equals(method.getDescriptor())
				&& ASMUtils.findSingleAnnotation(annotation.getDescriptor(), m).isPresent());
	}

	@Override public boolean isClassExcluded() {
		return classHas(TYPE_NO_SUPER_JAVA);
	}

	@Override public boolean isClassOriginallyEnhanced() {
		return classHas(TYPE_ENHANCED_BY_SUPER_JAVA);
	}

	@Override public boolean isClassOriginallyGenerated() {
		return classHas(TYPE_GENERATED_BY_SUPER_JAVA);
	}

	@Override public boolean isMethodExcluded(@NotNull Method method) {
		return methodHas(method, TYPE_NO_SUPER_JAVA);
	}

	@Override public boolean isMethodOriginallyGenerated(@NotNull Method method) {
		return methodHas(method, TYPE_GENERATED_BY_SUPER_JAVA);
	}

	@Override public boolean isMethodOriginallyEnhanced(@NotNull Method method) {
		return methodHas(method, TYPE_ENHANCED_BY_SUPER_JAVA);
	}

	@Override public void markMethodAsEnhanced(@NotNull Method method) {
		enhancedMethods.add(method);
	}
}
