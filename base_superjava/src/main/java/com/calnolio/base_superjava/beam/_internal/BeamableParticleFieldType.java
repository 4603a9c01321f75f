/*
 * Turns a field whose declared type is a strict subtype of
 * com.calnolio.base.scotty.BeamableParticle into a BeamableFieldType that reads and writes the
 * field through readBeamableParticle and writeBeamableParticle. The nested creator works from a
 * Context. It rejects the bare BeamableParticle type with an error and returns an empty result for
 * unrelated types. For a subtype it builds the field type from a BeamInfoField and a
 * BeamableParticleValueField, both obtained through the creator.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.base_superjava.beam.BeamCommons;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Result;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.commons.Method;

/**
 * Wrapper for a field whose type is a sub type of {@code base.scotty.BeamableParticle}.
 */
public final class BeamableParticleFieldType extends BeamableFieldType {

    // Static final fields ------------------------------------------------------------------------

    private static final Method readMethod = Method.getMethod(String.format("%s readBeamableParticle(%s)",
            "com.calnolio.base.scotty.BeamableParticle", "com.calnolio.base.scotty.BeamInfo"));
    /**
     * ASM's Method.getMethod parses each particle descriptor once from a Java-style signature
     * string, so the fully qualified names inside must match the runtime classes exactly.
     */
    private static final Method writeMethod = Method.getMethod(String.format("%s writeBeamableParticle(%s)",
            "com.calnolio.base.scotty.underthehood.ValueWriter", "com.calnolio.base.scotty.BeamableParticle"));

    // Instance fields ----------------------------------------------------------------------------

    private final BeamableParticleValueField beamableParticleValueField;
    private final BeamInfoField beamInfoField;

    // Constructors -------------------------------------------------------------------------------

    private BeamableParticleFieldType(@NotNull AbstractTypeUseInfo typeInfo,
                                      boolean nullable,
                                      @NotNull BeamableParticleValueField beamableParticleValueField,
                                      @NotNull BeamInfoField beamInfoField) {
        // The last argument is always false for particle fields. ExtendsBeamableFieldType, by
        // contrast, forwards its own requireFinalFieldInitializerFromOwner flag in that position.
        super(typeInfo, nullable, readMethod, writeMethod, false);
        this.beamableParticleValueField = beamableParticleValueField;
        this.beamInfoField = beamInfoField;
    }

    // Methods ------------------------------------------------------------------------------------

    @NotNull
    public BeamableParticleValueField getBeamableParticleValueField() {
        return beamableParticleValueField;
    }

    public BeamInfoField getBeamInfoField() {
        return beamInfoField;
    }

    // Inner classes ------------------------------------------------------------------------------

    static final class BeamableParticleFieldTypeCreator extends BeamableFieldTypeCreator {

        BeamableParticleFieldTypeCreator(@NotNull Context context) {
            super(context);
        }

        /**
         * Gives one of three outcomes: an error diagnostic, an empty result when the type is not a
         * BeamableParticle subtype, or the built field type.
         */
        @NotNull
        @Override
        Result<BeamableFieldType> createIfResponsible() {
            // Runs before the subtype test, so a field declared as BeamableParticle itself always
            // ends here with the sub-type error and is never built.
            if ("com.calnolio.base.scotty.BeamableParticle".equals(getTypeInfo().getTypeName().fullyQualifiedName())) {
                return Result.error(DefaultDiagnostic.error(String.format("The field '%s' must use a sub type of '%s'.",
                        BeamCommons.getTypeAndName(getNode()), "com.calnolio.base.scotty.BeamableParticle"))
                        .setLocation(ASMUtils.toFullyQualifiedName(getEnhance().getClassNode()))
                        .build());
            }
            if (InheritanceUtil.getInstance(getEnhance())
                    .isInstanceOf(getTypeInfo().getTypeName(), "com.calnolio.base.scotty.BeamableParticle")
            ) {
                // The BeamInfoField is fetched first, and the value field is requested only inside
                // its flatMap, so a failed BeamInfoField result is returned without asking for the
                // value field.
                return getBeamInfoField()
                        .flatMap(beamInfoField -> getBeamableParticleValueField()
                                .map(particleField -> new BeamableParticleFieldType(getTypeInfo(), isNullable(),
                                        particleField, beamInfoField)));
            }
            // Neither the exact-name check nor the subtype check matched, so no diagnostic is
            // produced.
            return Result.empty();
        }
    }
}
