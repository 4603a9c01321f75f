/*
 * Describes a field whose type is a subtype of Beamable other than Beamable itself. Its creator is
 * tried last in the factory's chain, so it only sees types no earlier creator claimed. The result
 * pairs the resolved beam info with the type's collected type parameters.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class BeamableObjectFieldType extends ExtendsBeamableFieldType {
    static final class ObjectFieldTypeCreator extends ExtendsBeamableFieldType.ExtendsBeamableFieldTypeCreator {
        /**
         * Creates an instance.
         *
         * @param context the beamable field type creator context
         */
        ObjectFieldTypeCreator(@NotNull BeamableFieldTypeCreator.Context context) {
            super(context);
        }

        @Override
        @NotNull
        public Result<BeamableFieldType> createIfResponsible() {
            // A field declared exactly as Beamable is left unclaimed here, and since this creator
            // is last in the chain, it then falls to the factory's default error.
            if (!"com.calnolio.base.scotty.Beamable".equals(getTypeInfo().getTypeName().fullyQualifiedName())
                    && InheritanceUtil.getInstance(getEnhance()).isInstanceOf(getTypeInfo().getTypeName(), "com.calnolio.base.scotty.Beamable")) {
                // Type parameters are collected inside the flatMap on the resolved beam info, so
                // they are only gathered once that lookup has produced a value.
                return getBeamInfoField().flatMap(field ->
                        collectTypeParameters().flatMap(typeParameters ->
                                Result.of(new BeamableObjectFieldType(getTypeInfo(), isNullable(), field, typeParameters))));
            } else {
                return Result.empty();
            }
        }
    }

    /**
     * Creates an instance.
     *
     * @param beamInfoField  the beam class information
     * @param typeParameters the list of type parameters
     */
    private BeamableObjectFieldType(@NotNull AbstractTypeUseInfo info,
                                    boolean nullable,
                                    @NotNull BeamInfoField beamInfoField,
                                    @NotNull List<TypeParameter> typeParameters) {
        // Passes false for requireFinalFieldInitializerFromOwner.
        super(info, nullable, beamInfoField, typeParameters, false);
    }

}
