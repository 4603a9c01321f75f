// Part of the stand-in for the SuperJava framework: a declared type parameter.
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.name.TypeName;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JokerInfo {
	/** Kind JOKER, equal to every use of the parameter. */
	public final @NotNull TypeName name;
	/** The class bound (java.lang.Object for a plain <T>), null when only interface bounds are given. */
	public final @Nullable TypeAsJokerUseInfo upperClassBound;
	public final @NotNull List<TypeAsJokerUseInfo> upperInterfaceBounds;

	public JokerInfo(@NotNull TypeName name, @Nullable TypeAsJokerUseInfo upperClassBound,
			@NotNull List<TypeAsJokerUseInfo> upperInterfaceBounds) {
		this.name = name;
		this.upperClassBound = upperClassBound;
		this.upperInterfaceBounds = upperInterfaceBounds;
	}
}
