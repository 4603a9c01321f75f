package com.calnolio.base_superjava.beam._internal;

import com.calnolio.base_superjava.beam.BeamCommons;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_ast.node.NodeUtils;
import com.calnolio.compile_base.info.JokerInfo;
import com.calnolio.compile_base.info.JokerUseInfo;
import com.calnolio.compile_base.info.TypeAnnotationPath;
import com.calnolio.compile_base.info.TypeAsJokerUseInfo;
import com.calnolio.compile_base.info.TypeUseInfo;
import com.calnolio.compile_base.info.WildcardAsJokerUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.info.common.JokerableTypeInfo;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.ClassFileToEnhance;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * Factory class for {@link BeamableFieldType}.
 */
public abstract class BeamableFieldTypeCreator {
    /**
     * Holds everything a creator needs for one type at one annotation path. A new context is built
     * for each level of recursion, so every type argument gets its own type and path. The field,
     * enhance component and resolvers are shared across levels.
     */
    public static final class Context {
        private final AbstractTypeUseInfo type;
        private final FieldNode fieldNode;
        private final ClassFileToEnhance enhance;
        private final Function<AbstractTypeUseInfo, Result<BeamInfoField>> beamInfoFieldResolver;
        private final Function<AbstractTypeUseInfo, Result<BeamableParticleValueField>> particleValueFieldResolver;
        private final Supplier<Diagnostic> diagnosticSupplier;
        private final Function<Result<BeamableFieldType>, Set<Diagnostic>> diagnosticsValidator;
        private final BooleanSupplier nullableSupplier;
        private final TypeAnnotationPath path;

        /**
         * Creates an instance.
         *
         * @param type
         *         the field info
         * @param fieldNode
         *         the node of the beamable field
         * @param enhance
         *         the enhance component
         * @param beamInfoFieldResolver
         *         the resolver of the beam class
         * @param particleValueFieldResolver
         *         the resolver of the BeamableParticleValue class
         * @param diagnosticSupplier
         *         supplies diagnostics in case of errors
         * @param nullableCheck
         *         to know if nullable or not
         * @param path
         *         the path to the field/type
         */
        Context(@NotNull AbstractTypeUseInfo type,
                @NotNull FieldNode fieldNode,
                @NotNull ClassFileToEnhance enhance,
                @NotNull Function<AbstractTypeUseInfo, Result<BeamInfoField>> beamInfoFieldResolver,
                @NotNull Function<AbstractTypeUseInfo, Result<BeamableParticleValueField>> particleValueFieldResolver,
                @NotNull Supplier<Diagnostic> diagnosticSupplier,
                @NotNull Function<Result<BeamableFieldType>, Set<Diagnostic>> diagnosticsValidator,
                @NotNull Function<Context, Boolean> nullableCheck, @NotNull TypeAnnotationPath path) {
            this.type = type;
            this.fieldNode = fieldNode;
            this.enhance = enhance;
            this.beamInfoFieldResolver = beamInfoFieldResolver;
            this.particleValueFieldResolver = particleValueFieldResolver;
            this.diagnosticSupplier = diagnosticSupplier;
            this.diagnosticsValidator = diagnosticsValidator;
            // Deferred: the check runs on every isNullable call with this context, so it sees this
            // context's type and path. It runs only after construction, so every field is already
            // set when it does.
            this.nullableSupplier = () -> nullableCheck.apply(this);
            this.path = path;
        }
    }

    private final Context context;

    /**
     * Creates an instance.
     *
     * @param context
     *         the beamable field type creator context
     */
    BeamableFieldTypeCreator(@NotNull Context context) {
        this.context = context;
    }

    @NotNull
    final AbstractTypeUseInfo getTypeInfo() {
        return context.type;
    }

    @NotNull
    final FieldNode getNode() {
        return context.fieldNode;
    }

    @NotNull
    final ClassFileToEnhance getEnhance() {
        return context.enhance;
    }

    /**
     * Calls the resolver for the current type on every invocation; nothing is cached.
     */
    @NotNull
    final Result<BeamInfoField> getBeamInfoField() {
        return context.beamInfoFieldResolver.apply(getTypeInfo());
    }

    @NotNull
    final Result<BeamableParticleValueField> getBeamableParticleValueField() {
        return context.particleValueFieldResolver.apply(getTypeInfo());
    }

    @NotNull
    final Function<Result<BeamableFieldType>, Set<Diagnostic>> getDiagnosticsValidator() {
        return context.diagnosticsValidator;
    }

    @NotNull
    final Diagnostic getDefaultDiagnostic() {
        return context.diagnosticSupplier.get();
    }

    /**
     * Evaluated again on each call.
     */
    final boolean isNullable() {
        return context.nullableSupplier.getAsBoolean();
    }

    /**
     * Implementors decide in here if they are responsible for the given context and if so they should build the
     * {@link BeamableFieldType}. If not they should return an empty {@link Result} (no data, no diagnostics)
     *
     * @return the result resulting from the responsibility and creation of {@link BeamableFieldType}, or empty if not responsible.
     */
    @NotNull
    abstract Result<BeamableFieldType> createIfResponsible();

    /**
     * Resolves the type parameter specified by {@code index} of the field type.
     *
     * @param index
     *         the index
     *
     * @return result of the resolved type parameter
     */
    @NotNull
    final Result<ExtendsBeamableFieldType.TypeParameter> resolveTypeParameter(int index, boolean nullableAllowed) {
        // Rejects a type that has no type argument at the index. Only the first jokerUses list is
        // read here and below. The message adds one to the zero-based index, so index 0 is reported as "1.".
        if (context.type.jokerUses.size() <= 0 || context.type.jokerUses.get(0).size() <= index) {
            return Result.error(DefaultDiagnostic
                    .error(String.format("Expected a %d. type parameter of type '%s' of beamable field '%s'.",
                            index + 1, context.type.getTypeName().fullyQualifiedName(), context.fieldNode.info().name))
                    .setLocation(ASMUtils.toFullyQualifiedName(context.enhance.getClassNode()))
                    .build());
        }
        // An unbounded wildcard becomes Object. Any other wildcard continues with its bound, and a
        // plain type argument is used as it is. Anything else leaves this null and ends in the
        // formal-parameter error.
        TypeAsJokerUseInfo boundInfo = null;
        JokerUseInfo jokerUseInfo = context.type.jokerUses.get(0).get(index);
        if (jokerUseInfo instanceof WildcardAsJokerUseInfo) {
            if (((WildcardAsJokerUseInfo) jokerUseInfo).kind == WildcardAsJokerUseInfo.Kind.Any) {
                return createTypeParameterFieldType(TypeUseInfo.ofType(Object.class), index, nullableAllowed).map(ExtendsBeamableFieldType.TypeParameter::of);
            }
            // Every wildcard kind other than Any continues with its bound.
            boundInfo = ((WildcardAsJokerUseInfo) jokerUseInfo).bound;
        } else if (jokerUseInfo instanceof TypeAsJokerUseInfo) {
            boundInfo = (TypeAsJokerUseInfo) jokerUseInfo;
        }
        final TypeAsJokerUseInfo typeArgument = boundInfo;
        if (typeArgument != null) {
            // A type parameter used as the argument is replaced by its upper bound, looked up from
            // the field node.
            if (typeArgument.getTypeName().getKind() == TypeName.Kind.JOKER) {
                final JokerInfo jokerInfo = NodeUtils.resolveJoker(typeArgument.getTypeName(), context.fieldNode);
                final Result<AbstractTypeUseInfo> resolved = resolveUpperBound(context.fieldNode, jokerInfo, context.enhance);
                if (resolved.hasErrors()) {
                    return Result.error(resolved.getErrors());
                }

                final AbstractTypeUseInfo upperBound = resolved.forceGetValue();
                // first find out if it is a self reference through the extends joker
                if (getTypeInfo().getTypeName().fullyQualifiedName().equals(upperBound.getTypeName().fullyQualifiedName())) {
                    return Result.of(new SelfReferentialFieldType(getTypeInfo(), isNullable())).map(selfType -> ExtendsBeamableFieldType.TypeParameter.of(selfType, typeArgument));
                }
                return createTypeParameterFieldType(upperBound, index, nullableAllowed).map(type -> ExtendsBeamableFieldType.TypeParameter.of(type, typeArgument));
            } else {
                // Copies the name, the array dimensions and the nested arguments into a new type
                // use info, so the nested jokerUses are resolved at the next level. Only the copy
                // is modified.
                AbstractTypeUseInfo create = TypeAsJokerUseInfo.ofType(typeArgument.getTypeName(), typeArgument.getArrayDimensionCount());
                create.jokerUses.addAll(typeArgument.jokerUses);
                return createTypeParameterFieldType(create, index, nullableAllowed).map(ExtendsBeamableFieldType.TypeParameter::of);
            }
        }
        // Neither a wildcard nor a type argument gave a bound.
        return Result.error(formalParameterDiagnostic(index));
    }

    /**
     * Recursion for one argument uses its own not-beamable diagnostic and no extra validator.
     * Nullability is read at the parent path extended by the argument index, for example the
     * field's path plus argument(0) for the first argument.
     */
    @NotNull
    private Result<BeamableFieldType> createTypeParameterFieldType(AbstractTypeUseInfo info, int index, boolean nullableAllowed) {
        return BeamableFieldFactory.createBeamableFieldTypeFromType(
                info,
                context.fieldNode,
                context.beamInfoFieldResolver,
                context.particleValueFieldResolver,
                context.enhance,
                () -> nonBeamableTypeDiagnostic(info),
                result -> Set.of(),
                BeamableFieldTypeCreator::hasNullableAnnotation,
                new TypeAnnotationPath().load(context.path).argument(index))
                .validate(nullabilityValidator(index, nullableAllowed));
    }


    /**
     * Resolves the upper bound of the given formal joker type used in a field.
     *
     * @param node
     *         the field node where the formal type is used
     * @param info
     *         the joker info of the formal type
     *
     * @return the resolved upper bound
     */
    @NotNull
    private static Result<AbstractTypeUseInfo> resolveUpperBound(@NotNull FieldNode node, @NotNull JokerInfo info, @NotNull ClassFileToEnhance enhance) {
        // Built lazily. It serves both a particle class bound and the case of no beamable bound at
        // all.
        Supplier<Result<AbstractTypeUseInfo>> diagnosticSupplier = () -> Result.error(DefaultDiagnostic
                .error(String.format("The parameter type of the field '%s' must have a beamable upper bound.", BeamCommons.getTypeAndName(node)))
                .setLocation(ASMUtils.toFullyQualifiedName(enhance.getClassNode()))
                .build());

        final Result<AbstractTypeUseInfo> resolveClassBound = resolveUpperClassBound(info, diagnosticSupplier, enhance);

        if (resolveClassBound.hasErrors()) {
            return Result.error(resolveClassBound.getErrors());
        }

        @Nullable final AbstractTypeUseInfo upperClassBound = resolveClassBound.isEmpty() ? null : resolveClassBound.forceGetValue();
        final List<AbstractTypeUseInfo> upperInterfaceBounds = resolveUpperInterfaceBounds(info, enhance);


        // && binds tighter than ||. The bound is therefore ambiguous when a class bound coexists
        // with any interface bound, or when there are two or more interface bounds.
        if (upperClassBound != null && !upperInterfaceBounds.isEmpty() || upperInterfaceBounds.size() > 1) {
            return Result.error(DefaultDiagnostic
                    .error(String.format("The parameter type of the field '%s' must have an unambiguous beamable upper bound.", BeamCommons.getTypeAndName(node)))
                    .setLocation(ASMUtils.toFullyQualifiedName(enhance.getClassNode()))
                    .build());
        }
        // At most one bound remains at this point.
        if (upperClassBound != null) {
            return Result.of(upperClassBound);
        } else if (!upperInterfaceBounds.isEmpty()) {
            return Result.of(upperInterfaceBounds.get(0));
        } else {
            return diagnosticSupplier.get();
        }
    }

    @NotNull
    private Function<Result<BeamableFieldType>, Set<Diagnostic>> nullabilityValidator(int index, boolean nullableAllowed) {
        return result -> {
            // The argument's field type was built at the argument's path, so it tells whether
            // the argument is annotated as nullable.
            if (!nullableAllowed && !result.isEmpty() && result.forceGetValue().isAnnotatedWithNullable()) {
                final String jokerName = getJokerName(this.context.type, this.context.enhance, index);
                return Set.of(
                        DefaultDiagnostic.error(
                                String.format("The type parameter '%s' of type '%s' of the beamable field '%s' must not be nullable.",
                                        jokerName,
                                        this.context.type.getTypeName().fullyQualifiedName(),
                                        this.context.fieldNode.info().name))
                                .setLocation(ASMUtils.toFullyQualifiedName(this.context.enhance.getClassNode()))
                                .build());
            }
            return Set.of();
        };
    }

    private static boolean hasNullableAnnotation(Context ctx) {
        // Every type annotation whose path equals the context path is examined. A top-level field
        // uses the empty path.
        return ctx.fieldNode.info().type.typeAnnotations.stream().filter((info) -> info.path.equals(ctx.path))
                .anyMatch((ann) -> Nullable.class.getName().equals(ann.annotationLiteral.type().fullyQualifiedName()));
    }

    @NotNull
    private Diagnostic nonBeamableTypeDiagnostic(AbstractTypeUseInfo info) {
        return DefaultDiagnostic
                .error(String.format("The type parameter '%s' used in the field '%s' is not a beamable type nor a type parameter with a beamable upper bound.", info.getTypeName().fullyQualifiedName(), BeamCommons.getTypeAndName(context.fieldNode)))
                .setLocation(ASMUtils.toFullyQualifiedName(context.enhance.getClassNode()))
                .build();
    }

    @NotNull
    private Diagnostic formalParameterDiagnostic(int index) {
        String jokerName = getJokerName(context.type, context.enhance, index);
        return DefaultDiagnostic
                .error(String.format("The formal type parameter '%s' of type '%s' in field '%s' must be used with a beamable type, or a type parameter with beamable upper bound.", jokerName, context.type.getTypeName().fullyQualifiedName(), BeamCommons.getTypeAndName(context.fieldNode)))
                .setLocation(ASMUtils.toFullyQualifiedName(context.enhance.getClassNode()))
                .build();
    }

    @NotNull
    private String getJokerName(@NotNull AbstractTypeUseInfo info, @NotNull ClassFileToEnhance enhance, int index) {
        // Reads the formal parameter name from the declared type. List.get throws if index exceeds
        // the declared parameters.
        JokerableTypeInfo typeInfo = enhance.getFileLoader().getTypeNode(info.getTypeName()).info();
        return typeInfo.jokers.get(index).name.simpleName();
    }

    /**
     * Resolves the upper class bound for a "extends" joker.
     * Returns the bound if it is beamable or {@link Object}, the result of the supplier if it is a beamable particle,
     * and empty otherwise.
     *
     * @param info     the joker info of the formal type
     * @param supplier the default supplier
     * @param enhance  the enhance component
     * @return the resolved upper class bound as described
     */
    @NotNull
    private static Result<AbstractTypeUseInfo> resolveUpperClassBound(@NotNull JokerInfo info, @NotNull Supplier<Result<AbstractTypeUseInfo>> supplier, @NotNull ClassFileToEnhance enhance) {
        // BeamableParticle and BeamableObject are expected to be classes, not interfaces.
        assert !ASMUtils.isInterface(enhance.getFileLoader().getClass("com.calnolio.base.scotty.BeamableParticle").access);
        // These assertions run only when assertions are enabled; otherwise nothing is checked.
        assert !ASMUtils.isInterface(enhance.getFileLoader().getClass("com.calnolio.base.scotty.BeamableObject").access);

        if (info.upperClassBound != null) {
            final InheritanceUtil inheritanceUtil = InheritanceUtil.getInstance(enhance);
            final TypeName clazz = info.upperClassBound.getTypeName();
            // The particle check runs first, so a particle bound gets the error even if it would
            // also pass the Beamable check below.
            if (inheritanceUtil.isInstanceOf(clazz, "com.calnolio.base.scotty.BeamableParticle")) {
                return supplier.get();
            } else if (inheritanceUtil.isInstanceOf(clazz, "com.calnolio.base.scotty.Beamable") || Object.class.getName().equals(clazz.fullyQualifiedName())) {
                return Result.of(info.upperClassBound);
            }
        }
        // Empty, not an error. A class bound that is not beamable is ignored here, and the
        // interface bounds decide. With none of them either, resolveUpperBound reports the missing
        // bound.
        return Result.empty();
    }

    /**
     * Collects the interface bounds of an "extends" joker that are beamable.
     *
     * @param info    the joker info of the formal type
     * @param enhance the enhance component
     * @return list of all "Beamable" interface bounds
     */
    @NotNull
    private static List<AbstractTypeUseInfo> resolveUpperInterfaceBounds(@NotNull JokerInfo info, @NotNull ClassFileToEnhance enhance) {
        // BeamableEnum is expected to be an interface.
        assert ASMUtils.isInterface(enhance.getFileLoader().getClass("com.calnolio.base.scotty.BeamableEnum").access);
        // Interface bounds that are not Beamable are dropped silently. For example, T extends
        // SomeBeamable & Comparable<T> still counts as a single bound.
        return info.upperInterfaceBounds.stream().filter((bound) -> InheritanceUtil.getInstance(enhance).isInstanceOf(bound.getTypeName(), "com.calnolio.base.scotty.Beamable")).collect(Collectors.toList());
    }


    /**
     * Placeholder for a self-referential bound. Its reader and writer are a dummy whose accessors
     * throw, so read or write code must never be generated from this type.
     */
    private static final class SelfReferentialFieldType extends BeamableFieldType {
        private static final class DummyMethod extends Method {

            private DummyMethod() {
                // The super constructor only stores these strings. The overridden accessors below
                // throw instead of exposing them.
                super("dummy", "dummy");
            }

            @Override
            public String getName() {
                throw new UnsupportedOperationException("snh: dummy method");
            }

            @Override
            public String getDescriptor() {
                throw new UnsupportedOperationException("snh: dummy method");
            }

            @Override
            public Type getReturnType() {
                throw new UnsupportedOperationException("snh: dummy method");
            }

            @Override
            public Type[] getArgumentTypes() {
                throw new UnsupportedOperationException("snh: dummy method");
            }
        }

        /**
         * One shared instance serves as both the reader and the writer.
         */
        private final static DummyMethod dummyMethod = new DummyMethod();

        private SelfReferentialFieldType(@NotNull AbstractTypeUseInfo info, boolean nullable) {
            super(info, nullable, dummyMethod, dummyMethod, false);
        }

    }
}
