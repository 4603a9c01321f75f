/*
 * Base for field types that serialize through readBeamable and writeBeamable, carrying an optional
 * BeamInfoField and a list of resolved type parameters. The constructor chooses between the plain
 * descriptors and the GenericReader/GenericWriter array descriptors depending on whether that list
 * is empty. The nested creator base gives subclasses collectTypeParameters, which resolves one
 * TypeParameter per generic argument, and typeParameterCountCheck, a flatMap step that rejects the
 * wrong number of parameters.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_base.info.JokerUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Result;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.commons.Method;

/**
 * Wrapper for a beamable field type which extends a {@code base.scotty.Beamable}.
 */
public abstract class ExtendsBeamableFieldType extends BeamableFieldType {

    // Static final fields ------------------------------------------------------------------------

    static final Method readBeamableMethod = Method.getMethod(String.format("%s readBeamable(%s)",
            "com.calnolio.base.scotty.Beamable", Class.class.getName()));
    static final Method writeBeamableMethod = Method.getMethod(String.format("%s writeBeamable(%s)",
            "com.calnolio.base.scotty.underthehood.ValueWriter", "com.calnolio.base.scotty.Beamable"));
    /**
     * The array variants take a GenericReader or GenericWriter array after the value and are
     * chosen whenever type parameters are present.
     */
    private static final Method readBeamableArrayMethod = Method.getMethod(String.format(
            "%s readBeamable(%s, %s[])", "com.calnolio.base.scotty.Beamable", Class.class.getName(),
            "com.calnolio.base.scotty.underthehood.GenericReader"));
    private static final Method writeBeamableArrayMethod = Method.getMethod(String.format(
            "%s writeBeamable(%s, %s[])", "com.calnolio.base.scotty.underthehood.ValueWriter",
            "com.calnolio.base.scotty.Beamable", "com.calnolio.base.scotty.underthehood.GenericWriter"));

    // Instance fields ----------------------------------------------------------------------------

    private final List<TypeParameter> typeParameters;
    private final BeamInfoField beamInfoField;

    // Constructors -------------------------------------------------------------------------------

    ExtendsBeamableFieldType(@NotNull AbstractTypeUseInfo typeInfo, boolean nullable,
                             @Nullable BeamInfoField beamInfoField,
                             @NotNull List<TypeParameter> typeParameters, boolean requireFinalFieldInitializerFromOwner) {
        // Worked example: a list field with one type parameter gets readBeamableArrayMethod and
        // writeBeamableArrayMethod, while a primitive list with an empty parameter list gets the
        // plain pair.
        super(typeInfo, nullable,
                typeParameters.isEmpty() ? readBeamableMethod : readBeamableArrayMethod,
                typeParameters.isEmpty() ? writeBeamableMethod : writeBeamableArrayMethod, requireFinalFieldInitializerFromOwner
        );
        this.typeParameters = typeParameters;
        this.beamInfoField = beamInfoField;
    }

    // Methods ------------------------------------------------------------------------------------

    @NotNull
    public final List<TypeParameter> getTypeParameters() {
        // Callers get a read-only view, because the list passed to the constructor is stored
        // without copying.
        return Collections.unmodifiableList(this.typeParameters);
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    public final BeamInfoField getBeamInfoField() {
        return this.beamInfoField;
    }

    // Inner classes ------------------------------------------------------------------------------

    abstract static class ExtendsBeamableFieldTypeCreator extends BeamableFieldTypeCreator {

        ExtendsBeamableFieldTypeCreator(@NotNull Context context) {
            super(context);
        }

        // Methods --------------------------------------------------------------------------------

        @NotNull
        final Result<List<TypeParameter>> collectTypeParameters() {
            // The parameter count is the size of the first joker use list, or 0 when jokerUses is
            // empty. For example, a first entry of size 2 resolves indices 0 and 1, and
            // Result.collector gathers them into one Result of a list.
            return IntStream.range(0, getTypeInfo().jokerUses.isEmpty() ? 0 : getTypeInfo().jokerUses.get(0).size())
                    .mapToObj((i) -> resolveTypeParameter(i, true))
                    .collect(Result.collector());
        }

        @SuppressWarnings("SameParameterValue")
        @NotNull
        final Function<List<TypeParameter>, Result<List<TypeParameter>>> typeParameterCountCheck(
                int typeParameterCount) {
            // Returned as a function so it can sit in a flatMap chain. With a count of 2 and one
            // collected parameter, it returns an error whose location is the enhanced class node's
            // name.
            return typeParameters -> {
                if (typeParameters.size() != typeParameterCount) {
                    return Result.error(DefaultDiagnostic.error(String.format(
                            "Type of field '%s' must have %d type parameters.", getNode().info().name,
                            typeParameterCount)).setLocation(getEnhance().getClassNode().name).build());
                }
                return Result.of(typeParameters);
            };
        }
    }

    public static final class TypeParameter {

        // Instance fields ------------------------------------------------------------------------

        public final BeamableFieldType beamableFieldType;
        /**
         * Null for a direct type, as the annotation states; only the two-argument factory sets it.
         */
        @Nullable("If a direct type")
        public final JokerUseInfo jokerUseInfo;

        // Constructors ---------------------------------------------------------------------------

        private TypeParameter(@NotNull BeamableFieldType beamableFieldType,
                              @Nullable JokerUseInfo jokerUseInfo) {
            this.beamableFieldType = beamableFieldType;
            this.jokerUseInfo = jokerUseInfo;
        }

        // Methods --------------------------------------------------------------------------------

        @NotNull
        @SuppressWarnings("WeakerAccess")
        static TypeParameter of(@NotNull BeamableFieldType beamableFieldType, @NotNull JokerUseInfo jokerUseInfo) {
            return new TypeParameter(beamableFieldType, jokerUseInfo);
        }

        /**
         * Factory for a direct type: it leaves jokerUseInfo null.
         */
        @NotNull
        static TypeParameter of(@NotNull BeamableFieldType beamableFieldType) {
            return new TypeParameter(beamableFieldType, null);
        }
    }
}
