/*
 * Loads every SuperJavaComponent through ServiceLoader and keys them by getId. It then checks how
 * many validators, enhancers, finalizers and method-hierarchy validators each component registers.
 * Finally it checks that an unknown argument key is refused both by the component directly and by
 * a whole compiler run.
 */
package com.calnolio.base_superjava;

import com.calnolio.compile_superjava.component.SuperJavaComponent;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1 and 2: the compiler finds the components and hands them their arguments. */
class ComponentsTest {

	private static Map<String, SuperJavaComponent> components() {
		// Declares the uses relation at run time, since ServiceLoader refuses a service that a
		// named module has not declared it uses; for an unnamed module the call has no effect.
		ComponentsTest.class.getModule().addUses(SuperJavaComponent.class);
		// toMap throws IllegalStateException if two providers report the same id, so duplicate ids
		// fail here instead of one hiding the other.
		return ServiceLoader.load(SuperJavaComponent.class).stream().map(ServiceLoader.Provider::get)
				.collect(Collectors.toMap(SuperJavaComponent::getId, Function.identity()));
	}

	@Test
	void serviceLoaderFindsTheFourComponentsWithTheirUnits() {
		Map<String, SuperJavaComponent> components = components();
		assertEquals(java.util.Set.of("base", "beam", "equalsHashCode", "open"), components.keySet());
		assertEquals(3, components.get("beam").getValidators().size());
		assertEquals(2, components.get("beam").getEnhancers().size());
		assertEquals(1, components.get("beam").getFinalizers().size());
		assertEquals(1, components.get("equalsHashCode").getEnhancers().size());
		assertEquals(3, components.get("open").getValidators().size());
		assertEquals(2, components.get("open").getMethodHierarchyValidators().size());
		assertTrue(components.get("base").getValidators().isEmpty());
	}

	@Test
	void unknownArgumentKeyIsRefusedWithTheComponentsMessage() {
		Map<String, SuperJavaComponent> components = components();
		for (String id : new String[]{"beam", "open"}) {
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
					() -> components.get(id).handleArgument("nope", "1"));
			assertEquals("Unknown argument with key 'nope' for component '" + id + "'.", e.getMessage());
		}
		UserClasses classes = UserClasses.compile("public final class A {}");
		// Arguments take the form "component.key=value"; an unknown key ends the whole run with
		// exit code 2, apart from the 1 that validation errors give.
		var outcome = classes.superJava("beam.nope=1");
		assertEquals(2, outcome.exitCode());
	}
}
