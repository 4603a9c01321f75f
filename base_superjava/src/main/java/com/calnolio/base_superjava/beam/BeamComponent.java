/*
 * Builds the "beam" component around a single `ScottysAgentFinalizer`. The same instance goes into
 * the excluded-agent validator, into both enhancers, and is returned as the only finalizer, so
 * settings passed through `handleArgument` reach every one of them. Each call to `getValidators`
 * or `getEnhancers` creates new validator or enhancer objects, but they all share that finalizer.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.Finalizer;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.component.Validator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class BeamComponent implements SuperJavaComponent {

	public static final String COMPONENT_ID = "beam";
	/**
	 * These identifiers are the fully qualified class names of the two enhancers, not the
	 * component id.
	 */
	public static final String BEAM_PARTICLE_ENHANCER_COMPONENT_ID = BeamableParticleEnhancer.class.getName();
	public static final String BEAM_OBJECT_ENHANCER_COMPONENT_ID = BeamObjectEnhancer.class.getName();

	/**
	 * One instance per component, so argument values and anything the enhancers record on it stay
	 * visible to the validator and to the finalizer phase.
	 */
	private final ScottysAgentFinalizer scottysAgentFinalizer = new ScottysAgentFinalizer();

	@Override
	@NotNull
	public String getId() {
		return COMPONENT_ID;
	}

	@Override
	@NotNull
	public Set<Validator> getValidators() {
		return Set.of(
				new BeamableValidator(),
				new BeamRulesValidator(),
				new ExcludedScottysAgentValidator(this.scottysAgentFinalizer)
		);
	}

	@Override
	@NotNull
	public Set<Enhancer> getEnhancers() {
		return Set.of(
				new BeamableParticleEnhancer(this.scottysAgentFinalizer),
				new BeamObjectEnhancer(this.scottysAgentFinalizer)
		);
	}

	@Override
	@NotNull
	public Set<Finalizer> getFinalizers() {
		return Set.of(this.scottysAgentFinalizer);
	}

	@Override
	public void handleArgument(@NotNull final String key, @NotNull final String value) {
		// Only these two keys are accepted and any other key throws. `Boolean.parseBoolean` gives
		// true only for "true" in any letter case, so any other value quietly disables the flag.
		if ("scottysAgentClassSimpleName".equals(key)) {
			this.scottysAgentFinalizer.setAgentClassName(value);
		} else if ("disableModuleDescriptorModification".equals(key)) {
			this.scottysAgentFinalizer.setDisableModuleDescriptorModification(Boolean.parseBoolean(value));
		} else {
			throw new IllegalArgumentException(
					String.format("Unknown argument with key '%s' for component '%s'.", key, COMPONENT_ID)
			);
		}
	}
}
