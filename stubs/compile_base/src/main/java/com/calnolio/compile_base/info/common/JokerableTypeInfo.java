// Part of the stand-in for the SuperJava framework: a type that may declare type parameters.
package com.calnolio.compile_base.info.common;

import com.calnolio.compile_base.info.AnnotationUseInfo;
import com.calnolio.compile_base.info.JokerInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class JokerableTypeInfo extends TypeInfo {
	/** The declared type parameters in order. */
	public final List<JokerInfo> jokers;

	protected JokerableTypeInfo(TypeName name, Set<Modifier> modifiers, Collection<AnnotationUseInfo> annotations,
			List<JokerInfo> jokers) {
		super(name, modifiers, annotations);
		this.jokers = jokers;
	}
}
