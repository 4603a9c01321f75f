/*
 * Decides how a field's declared type is beamed by running a fixed, ordered chain of creators over
 * one shared context and taking the first that claims the type. create serves a top-level field.
 * createBeamableFieldTypeFromType is the shared entry that BeamableFieldTypeCreator also calls for
 * type arguments, supplying its own diagnostics, nullable check and annotation path. Each creator
 * signals "not mine" with an empty result free of errors, and anything else ends the search.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.base_superjava.beam.BeamCommons;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_base.info.TypeAnnotationPath;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The factory used to create {@link BeamableField} objects.
 */
public final class BeamableFieldFactory {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private BeamableFieldFactory() {
    }

    /**
     * The creators, tried in order; the first one that returns a value or errors decides the result.
     */
    private static final List<Function<BeamableFieldTypeCreator.Context, BeamableFieldTypeCreator>> creators = List.of(
            GenericFieldType.JokerFieldTypeCreator::new,
            PrimitiveFieldType.PrimitiveFieldTypeCreator::new,
            OtherFieldType.OtherFieldTypeCreator::new,
            SoloFieldType.SoloFieldTypeCreator::new,
            CollectionFieldType.CollectionFieldTypeCreator::new,
            BeamableInterfaceFieldType.InterfaceFieldTypeCreator::new,
            BeamableParticleFieldType.BeamableParticleFieldTypeCreator::new,
            BeamableObjectFieldType.ObjectFieldTypeCreator::new
    );

    /**
     * Creates an instance.
     *
     * @param since
     *         the version
     * @param node
     *         the field node
     * @param beamInfoResolver
     *         the resolver of the beam class
     * @param particleValueResolver
     *         the resolver of the BeamableParticleValue class
     * @param enhance
     *         the enhance component
     * @return the new instance
     */
    public static Result<BeamableField> create(int since,
                                               @NotNull FieldNode node,
                                               @NotNull Function<AbstractTypeUseInfo, Result<BeamInfoField>> beamInfoResolver,
                                               @NotNull Function<AbstractTypeUseInfo, Result<BeamableParticleValueField>> particleValueResolver,
                                               @NotNull ClassFileToEnhance enhance) {
        // The top-level call starts from the field's declared type with an empty annotation path.
        // It judges nullability from the field's own declaration annotations, ignoring the
        // context, and maps a successful type into a BeamableField that carries since.
        return createBeamableFieldTypeFromType(
                node.info().type,
                node,
                beamInfoResolver,
                particleValueResolver,
                enhance,
                () -> nonBeamableDiagnostic(node, enhance),
                nullableDiagnosticFactory(node, enhance),
                (ctx) -> hasNullableAnnotation(node),
                new TypeAnnotationPath()).map((fieldType) -> new BeamableField(since, node, fieldType));
    }

    @NotNull
    public static Result<BeamableFieldType> createBeamableFieldTypeFromType(@NotNull AbstractTypeUseInfo info,
                                                                            @NotNull FieldNode node,
                                                                            @NotNull Function<AbstractTypeUseInfo, Result<BeamInfoField>> beamInfoResolver,
                                                                            @NotNull Function<AbstractTypeUseInfo, Result<BeamableParticleValueField>> particleValueResolver,
                                                                            @NotNull ClassFileToEnhance enhance,
                                                                            @NotNull Supplier<Diagnostic> diagnosticSupplier,
                                                                            @NotNull Function<Result<BeamableFieldType>, Set<Diagnostic>> diagnosticFactory,
                                                                            @NotNull Function<BeamableFieldTypeCreator.Context, Boolean> nullableCheck,
                                                                            @NotNull TypeAnnotationPath path) {
        // One context is shared by all creators, and each creator is built fresh from it on every
        // call, so creators keep no state between fields or type arguments.
        final BeamableFieldTypeCreator.Context context = new BeamableFieldTypeCreator.Context(info, node, enhance, beamInfoResolver, particleValueResolver, diagnosticSupplier, diagnosticFactory, nullableCheck, path);
        for (final Function<BeamableFieldTypeCreator.Context, BeamableFieldTypeCreator> creatorFactory : creators) {
            final BeamableFieldTypeCreator creator = creatorFactory.apply(context);
            final Result<BeamableFieldType> result = creator.createIfResponsible();
            // Order is the tie-breaker: a creator that returns a value or any error ends the loop.
            // With eight creators, an error from the third means the remaining five are never
            // asked.
            if (!result.isEmpty() || result.hasErrors()) {
                return result;
            }
        }
        // Reached only when every creator returned an empty result without errors; at top level
        // the supplier yields the "must have a beamable type" error.
        return Result.error(diagnosticSupplier.get());
    }

    /**
     * Compares fully qualified names, so only org.jetbrains.annotations.Nullable on the field
     * declaration counts; a same-named annotation from another package does not.
     */
    private static boolean hasNullableAnnotation(@NotNull FieldNode node) {
        return node.info().annotations.stream().anyMatch((ann) -> Nullable.class.getName().equals(ann.annotationLiteral.type().fullyQualifiedName()));
    }

    @NotNull
    private static Function<Result<BeamableFieldType>, Set<Diagnostic>> nullableDiagnosticFactory(@NotNull FieldNode node,
                                                                                                  @NotNull ClassFileToEnhance enhance) {
        // The candidate result is ignored: the diagnostics depend only on the field, so an
        // annotated field gets the same single error whatever type was built.
        return (_ignored) -> {
            if (hasNullableAnnotation(node)) {
                return Set.of(DefaultDiagnostic.error(String.format("The type of field '%s' must not be nullable.", BeamCommons.getTypeAndName(node))).setLocation(ASMUtils.toFullyQualifiedName(enhance.getClassNode())).build());
            }
            return Set.of();
        };
    }

    @NotNull
    private static Diagnostic nonBeamableDiagnostic(@NotNull FieldNode node, @NotNull ClassFileToEnhance enhance) {
        // The location is the fully qualified name of the class being enhanced, not of the field
        // itself.
        return DefaultDiagnostic
                .error(String.format("The field '%s' must have a beamable type.", BeamCommons.getTypeAndName(node)))
                .setLocation(ASMUtils.toFullyQualifiedName(enhance.getClassNode()))
                .build();
    }
}
