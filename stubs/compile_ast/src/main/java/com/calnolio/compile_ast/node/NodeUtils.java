// Part of the stand-in for the SuperJava framework: queries on nodes and infos.
package com.calnolio.compile_ast.node;

import com.calnolio.compile_base.info.AnnotationUseInfo;
import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_base.info.JokerInfo;
import com.calnolio.compile_base.info.JokerUseInfo;
import com.calnolio.compile_base.info.MethodInfo;
import com.calnolio.compile_base.info.WildcardAsJokerUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.info.common.TypeInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;

import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeUtils {
	private NodeUtils() {}

	/** The first declaration annotation of the method whose type has the dotted name fqn. */
	public static @NotNull Optional<AnnotationUseInfo> findSingleAnnotation(@NotNull String fqn, @NotNull MethodNode method) {
		return method.info().annotations.stream()
				.filter(a -> a.annotationLiteral.type().fullyQualifiedName().equals(fqn)).findFirst();
	}

	public static boolean isPrivate(@NotNull MethodInfo info) { return info.modifiers.contains(Modifier.PRIVATE); }

	public static boolean isStatic(@NotNull MethodInfo info) { return info.modifiers.contains(Modifier.STATIC); }

	public static boolean isFinal(@NotNull FieldInfo info) { return info.modifiers.contains(Modifier.FINAL); }

	public static boolean isAbstract(@NotNull TypeInfo info) { return info.modifiers.contains(Modifier.ABSTRACT); }

	/** E.g. "create(java.lang.String, java.util.List<T>)". */
	public static @NotNull String toDisplayableString(@NotNull MethodNode method) {
		return method.info().name + method.info().arguments.stream()
				.map(a -> toDisplayableString(a.getType())).collect(Collectors.joining(", ", "(", ")"));
	}

	/** E.g. "java.util.Map<java.lang.String, ? extends T>[]". */
	public static @NotNull String toDisplayableString(@NotNull AbstractTypeUseInfo type) {
		String arguments = type.jokerUses.isEmpty() || type.jokerUses.get(0).isEmpty() ? ""
				: type.jokerUses.get(0).stream().map(NodeUtils::argumentString).collect(Collectors.joining(", ", "<", ">"));
		return type.getTypeName().fullyQualifiedName() + arguments + "[]".repeat(type.getArrayDimensionCount());
	}

	private static String argumentString(JokerUseInfo argument) {
		if (!(argument instanceof WildcardAsJokerUseInfo wildcard)) return toDisplayableString(argument.getTypeUseInfo());
		return wildcard.bound == null ? "?"
				: (wildcard.kind == WildcardAsJokerUseInfo.Kind.Super ? "? super " : "? extends ") + toDisplayableString(wildcard.bound);
	}

	/** The package in slash form ("com/x/y"), "" for the default package. */
	public static @NotNull String getAsmPackageName(@NotNull TypeNode<?> type) {
		return type.info().name.packageName().replace('.', '/');
	}

	/** The declaration of a type variable used in the field's type: in the declaring type or an enclosing one. */
	public static @Nullable JokerInfo resolveJoker(@NotNull TypeName jokerName, @NotNull FieldNode field) {
		return findJoker(jokerName.fullyQualifiedName(), field.parent());
	}

	static @Nullable JokerInfo findJoker(String name, @Nullable TypeNode<?> type) {
		for (TypeNode<?> t = type; t != null; t = t.enclosingType()) {
			for (JokerInfo joker : t.info().jokers) {
				if (joker.name.fullyQualifiedName().equals(name)) return joker;
			}
		}
		return null;
	}
}
