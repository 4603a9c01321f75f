// Part of the stand-in for the SuperJava framework: subtype tests over the classes the file loader knows.
package com.calnolio.compile_superjava;

import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.component.Context;
import com.calnolio.compile_superjava.component.FileLoader;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.ClassNode;

/** Names may be dotted or internal. Unknown types are instances of nothing but themselves. */
public final class InheritanceUtil {
	private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "short", "int", "long", "float", "double");
	private final FileLoader loader;

	private InheritanceUtil(@NotNull FileLoader loader) {
		this.loader = loader;
	}

	public static @NotNull InheritanceUtil getInstance(@NotNull Context context) {
		return new InheritanceUtil(context.getFileLoader());
	}

	/** Whether cls is superType or extends or implements it, directly or transitively. */
	public boolean isInstanceOf(@NotNull ClassNode cls, @NotNull String superType) {
		String target = superType.replace('.', '/');
		if (cls.name.equals(target))
			return true;
		if (cls.superName != null && isInstanceOf(cls.superName, target))
			return true;
		for (String i : cls.interfaces)
			if (isInstanceOf(i, target))
				return true;
		return false;
	}

	public boolean isInstanceOf(@NotNull TypeName type, @NotNull String superType) {
		return isInstanceOf(type.erasure(), superType);
	}

	public boolean isInstanceOf(@NotNull String className, @NotNull String superType) {
		if (className.replace('.', '/').equals(superType.replace('.', '/')))
			return true;
		ClassNode cls = loader.findClass(className);
		return cls != null && isInstanceOf(cls, superType);
	}

	/** Whether a value of type {@code from} can be assigned to type {@code to} (dotted names, {@code []} suffixes allowed). */
	public boolean isAssignableFrom(@NotNull String from, @NotNull String to) {
		if (from.endsWith("[]"))
			return to.endsWith("[]") ? from.equals(to) || isAssignableFrom(strip(from), strip(to)) && !isPrimitive(strip(from))
					: List.of("java.lang.Object", "java.lang.Cloneable", "java.io.Serializable").contains(to);
		return !to.endsWith("[]") && isInstanceOf(from, to);
	}

	private static String strip(String array) {
		return array.substring(0, array.length() - 2);
	}

	private static boolean isPrimitive(String name) {
		return PRIMITIVES.contains(name);
	}
}
