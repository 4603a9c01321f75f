/*
 * Base for the beam enhancers. `enhance` skips class files that are not types, hands the rest to
 * `doEnhance`, and reports no incremental-build support. It supplies two helpers:
 * `createValueFields` collects the instance state of a particle and its superclasses and hands it
 * to `BeamableParticleValueField`. `findFactoryMethod` locates the `@Factory` method and checks
 * its modifiers, exceptions, return type and parameter list. Factory problems are thrown as
 * `FatalErrorException`, while value-field problems come back in a `Result`; `BEAM_INFO`
 * resolution is inherited from `BeamInfoFieldResolver`.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamableParticleValueField;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_ast.node.NodeUtils;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_ast.node.TypeNodeHierarchyWalker;
import com.calnolio.compile_base.info.TypeUseInfo;
import com.calnolio.compile_base.info.VariableInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.commons.Method;

abstract class BeamableEnhancerBase extends BeamInfoFieldResolver implements Enhancer {

	@Override
	public final void enhance(@NotNull final ClassFileToEnhance classFileToEnhance) throws FatalErrorException {
		// Class files for which `isType` is false are left unchanged, so subclasses only ever see
		// type files.
		if (!classFileToEnhance.isType()) {
			return;
		}
		doEnhance(classFileToEnhance);
	}

	abstract void doEnhance(@NotNull final ClassFileToEnhance classFileToEnhance) throws FatalErrorException;

	@Override
	@NotNull
	public final ExecutionUnit.IncrementalCapability getIncrementalBuildCapability() {
		// NONE is returned for every subclass because the method is final.
		return ExecutionUnit.IncrementalCapability.NONE;
	}

	/**
	 * Computes the value fields of the class file to enhance and its super classes up to
	 * {@code com.calnolio.base.scotty.BeamableParticle}. Static and transient fields are skipped.
	 *
	 * @param particle           {@link TypeNode} of the current beamable particle
	 * @param classFileToEnhance current class to enhance
	 * @return resolved fields
	 */
	@NotNull
	final Result<BeamableParticleValueField> createValueFields(
			@NotNull final TypeNode<?> particle,
			@NotNull final ClassFileToEnhance classFileToEnhance
	) {
		// Fields end up in walk order: the particle's own fields first, then those of each
		// superclass as it is visited. The 1 is only the initial capacity.
		final List<FieldNode> collectedValueCandidates = new ArrayList<>(1);
		//doesn't catch interfaces (but interfaces can't provide fields anyway)
		final Consumer<TypeNode<?>> findPossibleSingleValueFields = current -> current.getFields()
		                                                                              .stream()
		                                                                              .filter(it -> !it.info().modifiers
				                                                                              .contains(Modifier.STATIC) && !it.info().modifiers
				                                                                              .contains(
						                                                                              Modifier.TRANSIENT))
		                                                                              .forEach(collectedValueCandidates::add);
		findPossibleSingleValueFields.accept(particle);

		// Returning null at `BeamableParticle` stops the walk there, so fields of
		// `BeamableParticle` and anything above it are never collected. Returning the loaded node
		// continues upward, and its fields are added before the walk descends further.
		TypeNodeHierarchyWalker.walkDepthFirst(particle, new TypeNodeHierarchyWalker() {
			@Override
			@Nullable
			protected TypeNode<?> visitSuperClass(@NotNull final TypeUseInfo superClass) {
				if ("com.calnolio.base.scotty.BeamableParticle".equals(superClass.getTypeName()
				                                                                .fullyQualifiedName())) {
					return null;
				}
				TypeNode<?> superParticle = classFileToEnhance.getFileLoader()
				                                              .getTypeNode(superClass.getTypeName());
				findPossibleSingleValueFields.accept(superParticle);
				return superParticle;
			}
		});
		// An empty candidate list is still passed on; deciding what to do with zero, one or many
		// fields is left to `BeamableParticleValueField.create`.
		return BeamableParticleValueField.create(collectedValueCandidates, classFileToEnhance, particle);
	}

	/**
	 * Finds the valid factory method of a beamable particle, if present.
	 *
	 * @param classFileToEnhance current class to enhance
	 * @return {@code null} if no factory method is present
	 * @throws FatalErrorException if a factory method is invalid or not allowed
	 */
	@Nullable
	final Method findFactoryMethod(
			@NotNull final ClassFileToEnhance classFileToEnhance,
			@NotNull final Supplier<List<AbstractTypeUseInfo>> beamPropertyTypes,
			@Nullable final TypeName stateType
	) throws FatalErrorException {
		// Stays null when no method is annotated, and the abstract branch can only throw or leave
		// it null.
		Method factoryMethod = null;
		// In an abstract class any `@Factory` method is fatal. This branch scans the ASM methods
		// by annotation descriptor, whereas the concrete branch scans the AST methods by the
		// annotation's qualified name.
		if (ASMUtils.isAbstract(classFileToEnhance.getClassNode().access)) {
			// if the particle is abstract no need to find a factory method
			for (org.objectweb.asm.tree.MethodNode methodNode : classFileToEnhance.getClassNode().methods) {
				if (ASMUtils.findSingleAnnotation(BeamCommons.TYPE_FACTORY.getDescriptor(), methodNode).isPresent()) {
					throw classFileToEnhance.raiseFatalErrorOnCurrentClass(
							String.format(
									"The as '@%s' annotated method '%s' is not allowed in an abstract beamable class.",
									"com.calnolio.base.scotty.Factory", ASMUtils.toDisplayableString(methodNode)
							), null
					);
				}
			}
		} else {
			for (com.calnolio.compile_ast.node.MethodNode methodNode : classFileToEnhance.getTypeNode().getMethods()) {
				if (NodeUtils.findSingleAnnotation("com.calnolio.base.scotty.Factory", methodNode).isPresent()) {
					// The first annotated method is fully validated before the loop moves on, so
					// an invalid first method is reported before a duplicate would be.
					if (factoryMethod != null) {
						throw classFileToEnhance.raiseFatalErrorOnCurrentClass(
								String.format(
										"In a beamable class there should be at most one as '@%s' annotated methods.",
										"com.calnolio.base.scotty.Factory"
								), null
						);
					}

					// An invalid method throws inside `validateFactoryMethod`, so a converted
					// method is returned only once it has passed every check.
					factoryMethod = ASMUtils.toAsmMethod(methodNode.info());
					validateFactoryMethod(classFileToEnhance, methodNode, beamPropertyTypes, stateType);
				}
			}
		}
		return factoryMethod;
	}

	private void validateFactoryMethod(
			@NotNull final ClassFileToEnhance classFileToEnhance,
			@NotNull final com.calnolio.compile_ast.node.MethodNode methodNode,
			@NotNull final Supplier<List<AbstractTypeUseInfo>> beamPropertyTypes,
			@Nullable final TypeName stateType
	) throws FatalErrorException {
		// Both conditions are required; for example, a private instance method or a public static
		// method fails.
		if (!NodeUtils.isPrivate(methodNode.info()) || !NodeUtils.isStatic(methodNode.info())) {
			throw classFileToEnhance.raiseFatalErrorOnCurrentClass(String.format(
					"In a beamable class the as '@%s' annotated method '%s' must be private and static.",
					"com.calnolio.base.scotty.Factory", NodeUtils.toDisplayableString(methodNode)
			), null);
		}
		// A method with no throws clause passes; otherwise every declared exception must be
		// exactly IOException, compared by name, so a subclass does not pass.
		if (methodNode.info().exceptions.stream().anyMatch(exception -> !exception.getTypeName().fullyQualifiedName().equals(
				IOException.class.getName()))) {
			throw classFileToEnhance.raiseFatalErrorOnCurrentClass(String.format(
					"In a beamable class the as '@%s' annotated method '%s' is only allowed to throw the exception '%s'.",
					"com.calnolio.base.scotty.Factory", NodeUtils.toDisplayableString(methodNode),
					IOException.class.getName()
			), null);
		}

		final TypeUseInfo returnTypeUseInfo = methodNode.info().returnType;
		// A missing return type is rejected too. Names are compared by fully qualified name, so
		// the method must return exactly the enclosing class and not a supertype.
		if (returnTypeUseInfo == null ||
				!returnTypeUseInfo.getTypeName()
				                  .fullyQualifiedName()
				                  .equals(classFileToEnhance.getTypeNode().info().name.fullyQualifiedName())) {
			throw classFileToEnhance.raiseFatalErrorOnCurrentClass(String.format(
					"In a beamable class the as '@%s' annotated method '%s' must have the return type '%s'.",
					"com.calnolio.base.scotty.Factory", NodeUtils.toDisplayableString(methodNode),
					ASMUtils.toFullyQualifiedName(classFileToEnhance.getClassNode())
			), null);
		}

		// the factory parameter type list must be <stateType, ...beamPropertyTypes>. The stateType is optional and
		// can be null if in a particle no state exists.
		final List<AbstractTypeUseInfo> parameterTypes = new ArrayList<>();
		// Example: with state type S and bean property types [int, String], the expected list is
		// [S, int, String]; with no state it is just [int, String].
		if (stateType != null) {
			parameterTypes.add(TypeUseInfo.ofType(stateType));
		}
		// The supplier is invoked only here, that is, only when a concrete class actually has an
		// annotated method.
		parameterTypes.addAll(beamPropertyTypes.get());

		final List<AbstractTypeUseInfo> actualParameterTypes = methodNode.info().arguments.stream()
		                                                                                  .map(VariableInfo::getType)
		                                                                                  .collect(Collectors.toList());
		// The loop runs to the longer length so that missing or extra parameters also fail. For
		// example, with 2 expected and 3 actual, i = 2 is past the expected list and raises the
		// error. Matching entries are compared with `AbstractTypeUseInfo.equals`.
		for (int i = 0; i < Math.max(parameterTypes.size(), actualParameterTypes.size()); i++) {
			if (i >= parameterTypes.size() || i >= actualParameterTypes.size()
					|| !parameterTypes.get(i).equals(actualParameterTypes.get(i))) {
				throw classFileToEnhance.raiseFatalErrorOnCurrentClass(String.format(
						"In a beamable class the as '@%s' annotated method '%s' must have the parameter type(s): %s.",
						"com.calnolio.base.scotty.Factory", NodeUtils.toDisplayableString(methodNode),
						parameterTypes.stream()
						              .map(NodeUtils::toDisplayableString)
						              .collect(Collectors.joining(", "))
				), null);
			}
		}
	}
}
