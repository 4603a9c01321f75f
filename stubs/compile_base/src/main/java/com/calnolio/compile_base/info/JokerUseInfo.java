// Part of the stand-in for the SuperJava framework: a type argument (a type or a wildcard).
package com.calnolio.compile_base.info;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;

import org.jetbrains.annotations.Nullable;

public interface JokerUseInfo {
	/** The type given as argument, or a wildcard's bound; null for "?". */
	@Nullable AbstractTypeUseInfo getTypeUseInfo();
}
