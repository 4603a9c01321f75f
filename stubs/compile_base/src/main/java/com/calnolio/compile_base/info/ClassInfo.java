// Part of the stand-in for the SuperJava framework: what is known about a class, interface, enum or annotation type.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.info.common.JokerableTypeInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ClassInfo extends JokerableTypeInfo {
	/** The superclass use with its type arguments and type annotations; null only for java.lang.Object. */
	public final @Nullable TypeUseInfo superClass;

	public ClassInfo(TypeName name, Set<Modifier> modifiers, Collection<AnnotationUseInfo> annotations,
			List<JokerInfo> jokers, @Nullable TypeUseInfo superClass) {
		super(name, modifiers, annotations, jokers);
		this.superClass = superClass;
	}
}
