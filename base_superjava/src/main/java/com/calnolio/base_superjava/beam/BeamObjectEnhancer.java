/*
 * Decides whether a class qualifies for beamable object or enum enhancement and, if it does,
 * gathers its beam info, beam id, persisted fields, transient fields and optional
 * after-materializing hook. For class nodes that the class state does not mark as originally
 * enhanced or generated, it then generates bytecode: a constructor visitor, either a static read
 * method or a reader constructor, and a write method. Every qualifying type is registered with the
 * shared finalizer, whether or not code was generated. The two resolver factories wrap type
 * lookups so that a failing nested type also reports which field or generic parameter led to it.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.base_superjava.beam._internal.BeamableField;
import com.calnolio.base_superjava.beam._internal.BeamableFieldFactory;
import com.calnolio.base_superjava.beam._internal.BeamableParticleValueField;
import com.calnolio.base_superjava.beam._internal.TransientField;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_asm.ExtendedMethod;
import com.calnolio.compile_ast.node.ClassNode;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_ast.node.NodeUtils;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_base.info.AnnotationUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.literal.IntLiteral;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.Result;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.MethodNode;

/**
 * Handles class enhancement and method generation for beamable objects and enums.
 */
final class BeamObjectEnhancer extends BeamableEnhancerBase {
	
	private static final Logger LOGGER = LogManager.getLogger(BeamObjectEnhancer.class);
	
	/**
	 * Passed to findFactoryMethod as the reader parameter type when looking for a user-written
	 * factory method.
	 */
	private static final TypeName BEAMABLE_OBJECT_READER_TYPE =
			TypeName.forType("com.calnolio.base.scotty.underthehood.BeamableObjectReader");
	
	/**
	 * One finalizer is shared by every doEnhance call on this instance and collects the
	 * registrations from all of them.
	 */
	private final ScottysAgentFinalizer finalizer;

	/**
	 * Constructor
	 * @param finalizer {@link ScottysAgentFinalizer} Scotty's agent finalizer to register beamable object/classes
	 */
	BeamObjectEnhancer(@NotNull ScottysAgentFinalizer finalizer) {
		this.finalizer = finalizer;
	}
	
	@NotNull
	public String getId() {
		return BeamComponent.BEAM_OBJECT_ENHANCER_COMPONENT_ID;
	}

	@Override
	void doEnhance(@NotNull ClassFileToEnhance enhance) throws FatalErrorException {
		// Both checks run before the exclusion guard, but their results are used only once the
		// class is known not to be excluded.
		boolean isBeamableObject = enhance.isInstanceOf("com.calnolio.base.scotty.BeamableObject");
		boolean isBeamableEnum = enhance.isInstanceOf("com.calnolio.base.scotty.BeamableEnum");
		
		if (enhance.getSuperJavaClassState().isClassExcluded()) {
			LOGGER.debug("Skip class '{}' for beamable object enhancement, because it is annotated as excluded.",
					enhance.getClassNode().name);
			return;
		} else if (!isBeamableObject && !isBeamableEnum) {
			LOGGER.debug("Skip class '{}' for beamable object/enum enhancement, because it does not inherit from '{}' or '{}'.",
					enhance.getClassNode().name, "com.calnolio.base.scotty.BeamableObject",
					"com.calnolio.base.scotty.BeamableEnum");
			return;
		} else if (ASMUtils.isEnum(enhance.getSuperClassNode().access)) {
			LOGGER.debug("Skip class '{}' for beamable object/enum enhancement, because it is a subclass of the enum '{}'.",
					enhance.getClassNode().name, enhance.getSuperClassNode().name);
			return;
		} else if (enhance.isInstanceOf("com.calnolio.base.scotty.BeamableParticle")) {
			LOGGER.debug("Skip class '{}' for beamable object enhancement, because it does inherit from '{}'.",
					enhance.getClassNode().name, "com.calnolio.base.scotty.BeamableParticle");
			return;
		}
		
		LOGGER.debug("Pick class '{}' for beamable object/enum enhancement, because it inherits from '{}' or '{}'.",
				enhance.getClassNode().name, "com.calnolio.base.scotty.BeamableObject",
				"com.calnolio.base.scotty.BeamableEnum");
		
		BeamInfoField beamInfoField = resolve(enhance.getTypeNode(), enhance).forceGetValueRaiseErrors(enhance);
		// Stays null unless the superclass itself is Beamable, and is passed to the finalizer as
		// is.
		BeamInfoField superBeamInfoField = null;
		BeamId beamId = BeamIdResolver.resolveBeamId(enhance, beamInfoField);
		// Fields, transient fields and the hook are collected for every qualifying type, so their
		// fatal errors surface even when no code is generated later.
		List<BeamableField> beamableFields = collectBeamableFields(enhance);
		List<TransientField> transientFields = collectTransientFields(enhance);
		Method afterMaterializingMethod = findAfterMaterializingMethod(enhance);
		
		if (InheritanceUtil.getInstance(enhance).isInstanceOf(enhance.getSuperClassNode(),
				"com.calnolio.base.scotty.Beamable")) {
			superBeamInfoField = resolve(enhance.getFileLoader().getTypeNode(enhance.getSuperClassNode().name), enhance)
					.forceGetValueRaiseErrors(enhance);
		}

		// Added for every qualifying type, before the class-node and already-enhanced checks.
		BeamIdMethodAdder.addBeamIdMethod(enhance, beamInfoField);
		
		Method beamReadMethod = null;
		// only class nodes get a read method or reader constructor
		if (enhance.getTypeNode() instanceof ClassNode) {
			// The supplier yields the persisted field types in since order; a non-null result
			// selects the static read method path and, further down, NEW_READ_METHOD.
			beamReadMethod = findFactoryMethod(enhance,
					() -> beamableFields.stream()
							.map(beamableField -> beamableField.getBeamableFieldType().getType())
							.collect(Collectors.toList()),
					BEAMABLE_OBJECT_READER_TYPE);
			
			// Already enhanced or generated classes skip bytecode generation but are still
			// registered below.
			if (!enhance.getSuperJavaClassState().isClassOriginallyEnhanced() &&
					!enhance.getSuperJavaClassState().isClassOriginallyGenerated()) {
				enhanceAsBeamable(
						enhance, beamInfoField, beamableFields, transientFields, afterMaterializingMethod,
						beamReadMethod);
			}
		}
		
		// For type nodes that are not ClassNode, beamReadMethod stays null, so they are registered
		// as NEW_CONSTRUCTOR.
		finalizer.addBeamableObject(
				enhance.getTypeNode(),
				beamId,
				beamInfoField,
				superBeamInfoField,
				beamableFields,
				transientFields,
				beamReadMethod != null ?
						ScottysAgentFinalizer.InstanceCreationKind.NEW_READ_METHOD :
						ScottysAgentFinalizer.InstanceCreationKind.NEW_CONSTRUCTOR);
	}
	
	/**
	 * Returns the non-static, non-transient AST fields as beamable fields, sorted by their Since
	 * value, which defaults to 0 when the annotation is absent.
	 */
	@NotNull
	List<BeamableField> collectBeamableFields(@NotNull ClassFileToEnhance enhance) throws FatalErrorException {
		// Errors from every field are gathered before anything is thrown, so one run reports all
		// broken fields; equal diagnostics collapse in the set.
		Set<Diagnostic> errors = new HashSet<>();
		List<BeamableField> beamableFields = new ArrayList<>();
		for (FieldNode node : enhance.getTypeNode().getFields()) {
			// static fields or transient field are not supported for scotty
			if (!node.info().modifiers.contains(Modifier.STATIC) && !node.info().modifiers.contains(Modifier.TRANSIENT)) {
				// The cast assumes the first value of the Since annotation is an int literal.
				BeamableFieldFactory
						.create(node.info().annotations.stream()
								.filter(info -> info.annotationLiteral.type().fullyQualifiedName()
										.equals("com.calnolio.base.scotty.Since"))
								.map(info -> ((IntLiteral)info.annotationLiteral.values().get(0).literal()).value())
								.findFirst().orElse(0),
								node, beamableFieldResolver(enhance, "field '" + node.info().name + "'"),
								particleValueFieldResolver(enhance, "field '" + node.info().name + "'"), enhance)
						.onValue(beamableFields::add)
						.onErrors(errors::addAll);
			}
		}
		// only report last error as fatal error
		int index = 0;
		// With three collected errors, the first two are raised as normal diagnostics and the
		// third is thrown as fatal; which one comes last depends on HashSet iteration order.
		for (final Diagnostic error : errors) {
			if (index++ == errors.size() - 1) {
				throw enhance.raiseFatalErrorDiagnostic(error);
			}
			enhance.raiseDiagnostic(error);
		}
		// Stream sorting is stable here, so fields with equal since values keep declaration order:
		// a(since 2), b(none), c(since 1) becomes b, c, a.
		return beamableFields.stream()
				.sorted(Comparator.comparingInt(BeamableField::getSince))
				.collect(Collectors.toList());
	}
	
	private void enhanceAsBeamable(@NotNull ClassFileToEnhance enhance, @NotNull BeamInfoField beamInfoField,
			@NotNull List<BeamableField> beamableFields, @NotNull List<TransientField> transientFields,
			@Nullable Method afterMaterializingMethod, @Nullable Method beamReadMethod) throws FatalErrorException {
		LOGGER.debug("Class '{}' will be enhanced as a beamable object/enum.", enhance.getClassNode().name);
		
		// The cast holds because doEnhance calls this only after its instanceof ClassNode check.
		ClassNode classNode = (ClassNode) enhance.getTypeNode();
		
		// The runnable argument is ignored; the visitor is built from the enhance context, the
		// beam info and the visited node.
		enhance.getClassModifier().accept((node, runnable) -> new ConstructorEnhancingVisitor(enhance, beamInfoField, node));
		
		// Add the static read method or the reader constructor
		if (beamReadMethod != null) {
			// Non-empty jokers select the generic variant of the read method signature.
			ExtendedMethod constructor = BeamCommons.valueReadMethod(enhance.getType(),
					BeamCommons.TYPE_BEAMABLE_OBJECT_READER, !classNode.info().jokers.isEmpty());
			// Generation is skipped when the class already declares a conflicting member, so
			// user-written code is kept.
			if (BeamReaderGenerator.isNoConflictingConstructor(constructor, enhance)) {
				BeamReaderGenerator.generateStaticReadMethod(
						enhance, constructor, beamInfoField, beamableFields, beamReadMethod);
			}
		} else {
			// The generic reader constructor is used when the class has jokers, mirroring the read
			// method choice above.
			Method readConstructor = classNode.info().jokers.isEmpty() ?
					BeamCommons.METHOD_BEAMABLE_READER_CONSTRUCTOR :
					BeamCommons.METHOD_BEAMABLE_READER_GENERIC_CONSTRUCTOR;
			if (BeamReaderGenerator.isNoConflictingConstructor(readConstructor, enhance)) {
				BeamReaderGenerator.generateReaderConstructor(enhance, beamInfoField,
						beamableFieldResolver(enhance, "generics parameter"),
						particleValueFieldResolver(enhance, "generics parameter"),
						beamableFields, transientFields, afterMaterializingMethod);
			}
		}
		
		// Add the write method
		Method valueWriteMethod = BeamCommons.valueWriteMethod(enhance.getType(), !classNode.info().jokers.isEmpty());
		// The write method gets the same resolvers as the reader constructor and the since-ordered
		// field list.
		if (BeamWriterGenerator.hasNoConflictingMethod(valueWriteMethod, enhance)) {
			BeamWriterGenerator.generateWriteMethod(
					valueWriteMethod, enhance, beamableFieldResolver(enhance, "generics parameter"),
					particleValueFieldResolver(enhance, "generics parameter"), beamableFields);
		}
	}
	
	/**
	 * Returns a function that loads the named type and builds its particle value fields each time
	 * it is applied.
	 */
	@NotNull
	private Function<AbstractTypeUseInfo, Result<BeamableParticleValueField>> particleValueFieldResolver(
			@NotNull ClassFileToEnhance enhance, String targetDescription) {
		return typeUse -> {
			Result<BeamableParticleValueField> result = createValueFields(
					enhance.getFileLoader().getTypeNode(typeUse.getTypeName().fullyQualifiedName()), enhance);
			// On failure, the original errors are kept and one error is added that names the field
			// or parameter and is located at the enhanced class.
			if (result.hasErrors()) {
				Set<Diagnostic> errors = new HashSet<>(result.getErrors());
				errors.add(DefaultDiagnostic.error(String.format("The type of %s has an invalid implementation of '%s' "
								+ "(see previous error).",
						targetDescription, "com.calnolio.base.scotty.BeamableParticle"))
						.setLocation(ASMUtils.toFullyQualifiedName(enhance.getClassNode()))
						.build());
				return Result.error(errors);
			} else {
				return result;
			}
		};
	}
	
	/**
	 * Same wrapping as particleValueFieldResolver, but it resolves beam info and points the added
	 * error at the Beamable interface.
	 */
	@NotNull
	private Function<AbstractTypeUseInfo, Result<BeamInfoField>> beamableFieldResolver(
			@NotNull ClassFileToEnhance enhance, String targetDescription) {
		return typeUse -> {
			Result<BeamInfoField> result = resolve(
					enhance.getFileLoader().getTypeNode(typeUse.getTypeName().fullyQualifiedName()), enhance);
			if (result.hasErrors()) {
				Set<Diagnostic> errors = new HashSet<>(result.getErrors());
				errors.add(DefaultDiagnostic.error(String.format("The type of %s has an invalid implementation of '%s' "
								+ "(see previous error).",
						targetDescription, "com.calnolio.base.scotty.Beamable"))
						.setLocation(ASMUtils.toFullyQualifiedName(enhance.getClassNode()))
						.build());
				return Result.error(errors);
			} else {
				return result;
			}
		};
	}
	
	/**
	 * Works in two passes over the ASM class: it first maps field names to their
	 * TransientFinalValueGenerator methods, then builds a TransientField for each non-static
	 * transient field.
	 */
	@NotNull
	private List<TransientField> collectTransientFields(@NotNull ClassFileToEnhance enhance) throws FatalErrorException {
		List<TransientField> transientFields = new ArrayList<>();
		Map<String, MethodNode> transientFinalGeneratorMethods = new HashMap<>();
		for (MethodNode method : enhance.getClassNode().methods) {
			Optional<String> fieldName = ASMUtils.findSingleAnnotation(
					BeamCommons.TYPE_TRANSIENT_FINAL_VALUE_GENERATOR.getDescriptor(), method)
					.flatMap(anno -> ASMUtils.getAnnotationValue(anno, "value", String.class));
			if (fieldName.isPresent()) {
				// Two generator methods naming the same field are fatal at once rather than
				// letting one overwrite the other.
				if (transientFinalGeneratorMethods.containsKey(fieldName.get())) {
					throw enhance.raiseFatalErrorOnCurrentClass(
							String.format(
									"Multiple with '@%s' annotated methods are linked with the field '%s'.",
									"com.calnolio.base.scotty.TransientFinalValueGenerator",
									fieldName.get()), null);
				}
				
				transientFinalGeneratorMethods.put(fieldName.get(), method);
			}
		}
	
		for (org.objectweb.asm.tree.FieldNode fieldNode : enhance.getClassNode().fields) {
			// static fields are not collected
			if (ASMUtils.isTransient(fieldNode.access) &&
					!ASMUtils.isStatic(fieldNode.access)) {
				String fieldName = fieldNode.name;
				
				// A generator method takes precedence over a field initializer; the entry is
				// removed so that only unmatched generators are left afterwards.
				if (transientFinalGeneratorMethods.containsKey(fieldName)) {
					transientFields.add(TransientField.createWithTransientFinalValueGeneratorMethod(
							fieldNode, transientFinalGeneratorMethods.get(fieldName), enhance));
					transientFinalGeneratorMethods.remove(fieldName);
				} else {
					//use the field initializer if one exists
					transientFields.add(enhance.getFieldsInitializer(fieldName)
							.map(initializer -> TransientField.createWithInitializer(fieldNode, initializer))
							.orElseGet(() -> TransientField.createWithoutInitializer(fieldNode)));
				}
			}
		}
		// Any entry left names a field that is missing, not transient or static, for example a
		// generator for a static field called cache; only the first entry HashMap iteration
		// returns is reported.
		if (!transientFinalGeneratorMethods.isEmpty()) {
			Map.Entry<String, MethodNode> entry = transientFinalGeneratorMethods.entrySet().iterator().next();
			String fieldName = entry.getKey();
			MethodNode transientFieldGeneratorMethod = entry.getValue();
			throw enhance.raiseFatalErrorOnCurrentClass(
					String.format(
							"The as '@%s' annotated method '%s' is linked to field '%s' "
									+ "that does not exist, is not transient or is static.",
							"com.calnolio.base.scotty.TransientFinalValueGenerator",
							ASMUtils.toDisplayableString(transientFieldGeneratorMethod),
							fieldName), null);
		}
		return transientFields;
	}

	/**
	 * Returns the ASM signature of the single AfterMaterializing method, or null when there is
	 * none; the result reaches only the reader constructor path.
	 */
	private Method findAfterMaterializingMethod(ClassFileToEnhance enhance) throws FatalErrorException {
		com.calnolio.compile_ast.node.MethodNode afterMaterializingMethod = null;
		for (com.calnolio.compile_ast.node.MethodNode method : enhance.getTypeNode().getMethods()) {
			Optional<AnnotationUseInfo> afterMaterializingUse = NodeUtils.findSingleAnnotation(
					"com.calnolio.base.scotty.underthehood.AfterMaterializing", method);
			if (afterMaterializingUse.isPresent()) {
				// A null return type counts as void here; the signature check runs before the
				// duplicate check, so a malformed second method reports its signature first.
				if (!method.info().arguments.isEmpty() || method.info().returnType != null) {
					throw enhance.raiseFatalErrorOnCurrentClass(
						String.format("The method '%s' is annotated with '%s' and therefore must have "
							+ "no parameters and the return type has to be void.",
						method.info().name, "com.calnolio.base.scotty.underthehood.AfterMaterializing"), null);
				}
				
				// A second annotated method is fatal, and the message names both methods.
				if (afterMaterializingMethod != null) {
					throw enhance.raiseFatalErrorOnCurrentClass(String.format(
						"There are two methods with the annotation '%s': '%s' and '%s'. "
							+ "At most one annotated method is allowed.",
						"com.calnolio.base.scotty.underthehood.AfterMaterializing",
						method.info().name, afterMaterializingMethod.info().name), null);
				}
				
				afterMaterializingMethod = method;
			}
		}
		
		return afterMaterializingMethod != null ?
			ASMUtils.toAsmMethod(afterMaterializingMethod.info()) : null;
	}

}
