/*
 * Checks that a beamable type declares a `BEAM_INFO` field and, if it does, describes it as a
 * `BeamInfoField`. The checks run in a fixed order: the name is present, the raw type is
 * `BeamInfo`, there is exactly one concrete type argument, that argument equals the type itself,
 * the field is static and final, and its visibility matches the class. The first check that fails
 * returns a single error diagnostic located at the type. Subclasses call `resolve`, which caches
 * each successful result per type name in a concurrent map.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.base_superjava.beam._internal.BeamInfoField;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_ast.node.TypeNode;
import com.calnolio.compile_ast.node.Visibility;
import com.calnolio.compile_base.info.TypeAsJokerUseInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

abstract class BeamInfoFieldResolver {

	private static final String BEAM_INFO_NAME = "BEAM_INFO";
	/**
	 * Only the raw `BeamInfo` class is compared against this; the generic argument is checked
	 * separately through `jokerUses`.
	 */
	private static final Type BEAM_INFO_TYPE = Type.getType(ASMUtils.toAsmDescriptor("com.calnolio.base.scotty.BeamInfo"));

	/**
	 * Only successful results are stored. A type whose field is invalid is validated again on
	 * every call and reports its error again.
	 */
	private final Map<TypeName, BeamInfoField> beamInfoFields = new ConcurrentHashMap<>();

	/**
	 * Resolves the beam information field within the given {@link TypeNode}. Successfully resolved fields are
	 * cached per type name.
	 *
	 * @param typeNode           to resolve the beam information field
	 * @param classFileToEnhance current class to validate
	 * @return resolved beam information field or the validation errors
	 */
	@NotNull
	final Result<BeamInfoField> resolve(
			@NotNull final TypeNode<?> typeNode,
			@NotNull final ClassFileToValidate classFileToEnhance
	) {
		final TypeName typeName = typeNode.info().name;
		// On a cache hit the `classFileToEnhance` argument is not consulted, so the cached entry
		// is reused no matter which class file triggered the lookup.
		if (this.beamInfoFields.containsKey(typeName)) {
			return Result.of(this.beamInfoFields.get(typeName));
		}
		final Result<BeamInfoField> result = validateBeamInfoField(typeNode, classFileToEnhance);
		if (!result.hasErrors()) {
			this.beamInfoFields.put(typeName, result.forceGetValue());
		}
		return result;
	}

	@NotNull
	private static Result<BeamInfoField> validateBeamInfoField(
			@NotNull final TypeNode<?> typeNode,
			@NotNull final ClassFileToValidate classFileToEnhance
	) {
		// Fields are matched by name only, so a field with the right name but a wrong type,
		// modifiers or visibility gets a specific message below instead of "missing field".
		final List<FieldNode> beamInfoFields = typeNode.getFields()
		                                               .stream()
		                                               .filter(it -> it.info().name.equals(BEAM_INFO_NAME))
		                                               .collect(Collectors.toUnmodifiableList());
		if (beamInfoFields.isEmpty()) {
			return Result.error(
					DefaultDiagnostic.error(String.format(
							"The class '%s' inherits '%s' must have the %s field: static final BeamInfo<%s> %s = ...",
							typeNode.info().name,
							"com.calnolio.base.scotty.Beamable",
							BEAM_INFO_NAME,
							typeNode.info().name,
							BEAM_INFO_NAME
					))
							.setLocation(typeNode.info().name.fullyQualifiedName())
							.build()
			);
		}
		// there exists at least one BEAM_INFO field, but is it correct?
		// obviously it must have the correct type (= C one have the typ BeamInfo<C>)
		final FieldNode beamInfoField = beamInfoFields.stream()
		                                              .filter(it -> ASMUtils.toType(it.info().type).equals(BEAM_INFO_TYPE))
		                                              .findFirst()
		                                              .orElse(null);
		// When several fields carry the name and none has the `BeamInfo` type, the message reports
		// the type of the first one.
		if (beamInfoField == null) {
			return Result.error(DefaultDiagnostic.error(String.format(
					"The %s field has the wrong type: expected BeamInfo<%s>, got %s",
					BEAM_INFO_NAME,
					typeNode.info().name.fullyQualifiedName(),
					beamInfoFields.get(0).info().type.getTypeName().fullyQualifiedName()
			))
					.setLocation(typeNode.info().name.fullyQualifiedName())
					.build());
		}

		// Requires exactly one `jokerUses` list holding exactly one entry, and that entry must be
		// a `TypeAsJokerUseInfo`. Any other shape is reported as an unspecific type parameter.
		if ((beamInfoField.info().type.jokerUses.size() != 1)
				|| (beamInfoField.info().type.jokerUses.get(0).size() != 1)
				|| !(beamInfoField.info().type.jokerUses.get(0).get(0) instanceof TypeAsJokerUseInfo)) {
			return Result.error(DefaultDiagnostic.error(String.format(
					"The %s field has an unspecific type parameter: expected BeamInfo<%s>, got BeamInfo<?>",
					BEAM_INFO_NAME,
					typeNode.info().name.fullyQualifiedName()
			))
					.setLocation(typeNode.info().name.fullyQualifiedName())
					.build());
		}
		final TypeName jokerTypeParamType = ((TypeAsJokerUseInfo) beamInfoField.info().type.jokerUses.get(0).get(0))
				.getTypeName();
		// For example, in class `Foo` a field `BeamInfo<Bar> BEAM_INFO` fails here with "expected
		// BeamInfo<Foo>, got BeamInfo<Bar>".
		if (!jokerTypeParamType.equals(typeNode.info().name)) {
			return Result.error(DefaultDiagnostic.error(String.format(
					"The %s field has an incorrect type parameter: expected BeamInfo<%s>, got BeamInfo<%s>",
					BEAM_INFO_NAME,
					typeNode.info().name.fullyQualifiedName(),
					jokerTypeParamType.fullyQualifiedName()
			))
					.setLocation(typeNode.info().name.fullyQualifiedName())
					.build());
		}
		if (!beamInfoField.info().modifiers.contains(Modifier.STATIC)
				|| !beamInfoField.info().modifiers.contains(Modifier.FINAL)) {
			return Result.error(DefaultDiagnostic.error(String.format("The %s field must be static and final.", BEAM_INFO_NAME))
					                    .setLocation(typeNode.info().name.fullyQualifiedName())
					                    .build());
		}

		final Type classType = ASMUtils.toType(typeNode.info());
		// The type being checked may be a different type from the file under validation. Only when
		// it is that file is the already parsed `ClassNode` reused; otherwise the class is loaded
		// through the file loader by internal name.
		final ClassNode classNode = classType.equals(classFileToEnhance.getType())
		                            ? classFileToEnhance.getClassNode()
		                            : classFileToEnhance.getFileLoader().getClass(classType.getInternalName());
		final Visibility classVisibility = classVisibility(classNode);
		// A field without an explicit access modifier counts as package visibility, so it matches
		// only a package-private class.
		final Visibility fieldVisibility = Visibility.of(beamInfoField.info(), Visibility.PACKAGE);
		if (fieldVisibility != classVisibility) {
			return Result.error(DefaultDiagnostic.error(String.format(
					"The visibility of the %s field must match the visibility of the beamable: expected %s, got %s",
					BEAM_INFO_NAME,
					classVisibility.getLabel(),
					fieldVisibility.getLabel()
			))
					.setLocation(typeNode.info().name.fullyQualifiedName())
					.build());
		}
		// The ASM field is looked up from the same `ClassNode` whose access flags were just
		// compared, and it is paired with the AST field node.
		return Result.of(new BeamInfoField(
				classType,
				classType,
				ASMUtils.getField(classNode, beamInfoField.info()),
				beamInfoField
		));
	}

	@NotNull
	private static Visibility classVisibility(@NotNull final ClassNode classNode) {
		// A nested class's real access (private, protected) is recorded in its `InnerClasses`
		// entry rather than its top-level flags, so that entry is preferred when one exists.
		return Visibility.fromAccess(ASMUtils.getInnerClassNode(classNode)
				                             .map(c -> c.access)
				                             .orElse(classNode.access));
	}
}
