/*
 * Registers a component with the id "base" that supplies no validators and no method hierarchy
 * validators; any other `SuperJavaComponent` method it does not override must come from interface
 * defaults.
 */
package com.calnolio.base_superjava.base;

import com.calnolio.compile_superjava.component.MethodHierarchyValidator;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.component.Validator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class BaseComponent implements SuperJavaComponent {

	private static final String ID = "base";

	@Override
	@NotNull
	public String getId() {
		return ID;
	}

	@Override
	@NotNull
	public Set<Validator> getValidators() {
		return Set.of();
	}

	@Override
	@NotNull
	public Set<MethodHierarchyValidator> getMethodHierarchyValidators() {
		return Set.of();
	}
}
