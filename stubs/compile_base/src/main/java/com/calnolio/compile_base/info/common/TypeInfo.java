// Part of the stand-in for the SuperJava framework: what is known about a declared type.
package com.calnolio.compile_base.info.common;

import com.calnolio.compile_base.info.AnnotationUseInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;

import java.util.Collection;
import java.util.Set;

public abstract class TypeInfo {
	public final TypeName name;
	public final Set<Modifier> modifiers;
	/** Declaration annotations. */
	public final Collection<AnnotationUseInfo> annotations;

	protected TypeInfo(TypeName name, Set<Modifier> modifiers, Collection<AnnotationUseInfo> annotations) {
		this.name = name;
		this.modifiers = modifiers;
		this.annotations = annotations;
	}
}
