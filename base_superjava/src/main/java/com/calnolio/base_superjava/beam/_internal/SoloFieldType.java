package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class SoloFieldType extends ExtendsBeamableFieldType {
    /**
     * These names are used both in InheritanceUtil checks and in string comparisons with
     * fullyQualifiedName(), so they must be fully qualified.
     */
    private final static String BBOOLEAN_CLASS = "com.calnolio.base.collection.solo.BBoolean";
    private final static String WBOOLEAN_CLASS = "com.calnolio.base.collection.solo.WBoolean";
    private final static String IBOOLEAN_CLASS = "com.calnolio.base.collection.solo.IBoolean";

    private final static String BINT_CLASS = "com.calnolio.base.collection.solo.BInt";
    private final static String WINT_CLASS = "com.calnolio.base.collection.solo.WInt";
    private final static String IINT_CLASS = "com.calnolio.base.collection.solo.IInt";

    private final static String BLONG_CLASS = "com.calnolio.base.collection.solo.BLong";
    private final static String WLONG_CLASS = "com.calnolio.base.collection.solo.WLong";
    private final static String ILONG_CLASS = "com.calnolio.base.collection.solo.ILong";

    private final static String BDOUBLE_CLASS = "com.calnolio.base.collection.solo.BDouble";
    private final static String WDOUBLE_CLASS = "com.calnolio.base.collection.solo.WDouble";
    private final static String IDOUBLE_CLASS = "com.calnolio.base.collection.solo.IDouble";

    private final static String BOBJECT_CLASS = "com.calnolio.base.collection.solo.BObject";
    private final static String WOBJECT_CLASS = "com.calnolio.base.collection.solo.WObject";
    private final static String IOBJECT_CLASS = "com.calnolio.base.collection.solo.IObject";

    private final static String BOPTIONAL_CLASS = "com.calnolio.base.collection.solo.BOptional";
    private final static String WOPTIONAL_CLASS = "com.calnolio.base.collection.solo.WOptional";
    private final static String IOPTIONAL_CLASS = "com.calnolio.base.collection.solo.IOptional";

    /**
     * Each set holds the three exact names accepted once the inheritance check for that family's B
     * class passes.
     */
    private final static Set<String> BOOLEAN_FAMILY = Set.of(BBOOLEAN_CLASS, WBOOLEAN_CLASS, IBOOLEAN_CLASS);
    private final static Set<String> INT_FAMILY = Set.of(BINT_CLASS, WINT_CLASS, IINT_CLASS);
    private final static Set<String> LONG_FAMILY = Set.of(BLONG_CLASS, WLONG_CLASS, ILONG_CLASS);
    private final static Set<String> DOUBLE_FAMILY = Set.of(BDOUBLE_CLASS, WDOUBLE_CLASS, IDOUBLE_CLASS);
    private final static Set<String> OBJECT_FAMILY = Set.of(BOBJECT_CLASS, WOBJECT_CLASS, IOBJECT_CLASS);
    private final static Set<String> OPTIONAL_FAMILY = Set.of(BOPTIONAL_CLASS, WOPTIONAL_CLASS, IOPTIONAL_CLASS);

    /**
     * The constructor is private, so only the nested classes below extend it; they pass either an
     * empty type parameter list or a list of one.
     */
    private SoloFieldType(@NotNull AbstractTypeUseInfo info,
                          boolean nullable,
                          @NotNull BeamInfoField field,
                          @NotNull List<TypeParameter> typeParameters,
                          boolean requireFinalFieldInitializerFromOwner) {
        super(info, nullable, field, typeParameters, requireFinalFieldInitializerFromOwner);
    }

    /**
     * Built for the object family, with the one type parameter collected from the field's type
     * use.
     */
    static final class ObjectSoloFieldType extends SoloFieldType {
        private ObjectSoloFieldType(@NotNull AbstractTypeUseInfo info,
                                    @NotNull TypeParameter typeParameter,
                                    boolean nullable,
                                    @NotNull BeamInfoField field,
                                    boolean requireFinalFieldInitializerFromOwner) {

            super(info,
                    nullable,
                    field,
                    List.of(typeParameter),
                    requireFinalFieldInitializerFromOwner);
        }
    }

    /**
     * Built for the optional family, and like the object case it holds exactly one collected type
     * parameter.
     */
    static final class OptionalSoloFieldType extends SoloFieldType {
        private OptionalSoloFieldType(@NotNull AbstractTypeUseInfo info,
                                      @NotNull TypeParameter typeParameter,
                                      boolean nullable,
                                      @NotNull BeamInfoField field,
                                      boolean requireFinalFieldInitializerFromOwner) {

            super(info,
                    nullable,
                    field,
                    List.of(typeParameter),
                    requireFinalFieldInitializerFromOwner);
        }
    }

    /**
     * Used for the boolean, int, long and double families, and carries no type parameters.
     */
    public static final class PrimitiveSoloFieldType extends SoloFieldType {
        private PrimitiveSoloFieldType(@NotNull AbstractTypeUseInfo info,
                                       boolean nullable,
                                       @NotNull BeamInfoField field,
                                       boolean requireFinalFieldInitializerFromOwner) {

            super(info,
                    nullable,
                    field,
                    List.of(),
                    requireFinalFieldInitializerFromOwner);
        }
    }

    static final class SoloFieldTypeCreator extends ExtendsBeamableFieldType.ExtendsBeamableFieldTypeCreator {
        SoloFieldTypeCreator(@NotNull Context context) {
            super(context);
        }

        @Override
        @NotNull
        Result<BeamableFieldType> createIfResponsible() {
            TypeName typeName = getTypeInfo().getTypeName();
            String typeNameString = typeName.fullyQualifiedName();
            // Bound to the enhanced class file, so instance checks resolve types from that class's
            // context.
            InheritanceUtil inheritanceUtil = InheritanceUtil.getInstance(getEnhance());

            // Families are tried in this order and the first B class the type is an instance of
            // decides the branch; for example, a field typed IInt that InheritanceUtil reports as
            // an instance of BInt takes the int branch, passes the set check and gets
            // requireFinalFieldInitializerFromOwner false.
            if (inheritanceUtil.isInstanceOf(typeName, BBOOLEAN_CLASS)) {
                if (BOOLEAN_FAMILY.contains(typeNameString)) {
                    // False only for IBoolean; BBoolean and WBoolean fields require a final field
                    // initializer from the owner.
                    boolean requireFinalFieldInitializerFromOwner = !IBOOLEAN_CLASS.equals(typeNameString);
                    // The field type is built inside flatMap on getBeamInfoField's result, so it
                    // is only constructed from a field that call supplies.
                    return getBeamInfoField()
                            .flatMap(f -> Result.of(
                                    new PrimitiveSoloFieldType(
                                            getTypeInfo(),
                                            isNullable(),
                                            f,
                                            requireFinalFieldInitializerFromOwner)));
                } else {
                    // The type extends BBoolean but is not one of the three exact names, so it is
                    // rejected even though the inheritance check passed.
                    return Result.error(getDefaultDiagnostic());
                }
            } else if (inheritanceUtil.isInstanceOf(typeName, BINT_CLASS)) {
                if (INT_FAMILY.contains(typeNameString)) {
                    boolean requireFinalFieldInitializerFromOwner = !IINT_CLASS.equals(typeNameString);
                    return getBeamInfoField()
                            .flatMap(f -> Result.of(
                                    new PrimitiveSoloFieldType(
                                            getTypeInfo(),
                                            isNullable(),
                                            f,
                                            requireFinalFieldInitializerFromOwner)));
                } else {
                    return Result.error(getDefaultDiagnostic());
                }
            } else if (inheritanceUtil.isInstanceOf(typeName, BLONG_CLASS)) {
                if (LONG_FAMILY.contains(typeNameString)) {
                    boolean requireFinalFieldInitializerFromOwner = !ILONG_CLASS.equals(typeNameString);
                    return getBeamInfoField()
                            .flatMap(f -> Result.of(
                                    new PrimitiveSoloFieldType(
                                            getTypeInfo(),
                                            isNullable(),
                                            f,
                                            requireFinalFieldInitializerFromOwner)));
                } else {
                    return Result.error(getDefaultDiagnostic());
                }
            } else if (inheritanceUtil.isInstanceOf(typeName, BDOUBLE_CLASS)) {
                if (DOUBLE_FAMILY.contains(typeNameString)) {
                    boolean requireFinalFieldInitializerFromOwner = !IDOUBLE_CLASS.equals(typeNameString);
                    return getBeamInfoField()
                            .flatMap(f -> Result.of(
                                    new PrimitiveSoloFieldType(
                                            getTypeInfo(),
                                            isNullable(),
                                            f,
                                            requireFinalFieldInitializerFromOwner)));
                } else {
                    return Result.error(getDefaultDiagnostic());
                }
            } else if (inheritanceUtil.isInstanceOf(typeName, BOBJECT_CLASS)) {
                if (OBJECT_FAMILY.contains(typeNameString)) {
                    boolean requireFinalFieldInitializerFromOwner = !IOBJECT_CLASS.equals(typeNameString);
                    // The type parameters are collected and checked against a count of one before
                    // the beam info field is fetched; tp.get(0) relies on that check.
                    return collectTypeParameters()
                            .flatMap(typeParameterCountCheck(1))
                            .flatMap(tp -> getBeamInfoField()
                                    .flatMap(
                                            f -> Result.of(
                                                    new ObjectSoloFieldType(
                                                            getTypeInfo(),
                                                            tp.get(0),
                                                            isNullable(),
                                                            f,
                                                            requireFinalFieldInitializerFromOwner))));
                } else {
                    return Result.error(getDefaultDiagnostic());
                }
            } else if (inheritanceUtil.isInstanceOf(typeName, BOPTIONAL_CLASS)) {
                // Same steps as the object branch, but the result is an OptionalSoloFieldType
                // checked against the optional family.
                if (OPTIONAL_FAMILY.contains(typeNameString)) {
                    boolean requireFinalFieldInitializerFromOwner = !IOPTIONAL_CLASS.equals(typeNameString);
                    return collectTypeParameters()
                            .flatMap(typeParameterCountCheck(1))
                            .flatMap(tp -> getBeamInfoField()
                                    .flatMap(
                                            f -> Result.of(
                                                    new OptionalSoloFieldType(
                                                            getTypeInfo(),
                                                            tp.get(0),
                                                            isNullable(),
                                                            f,
                                                            requireFinalFieldInitializerFromOwner))));
                } else {
                    return Result.error(getDefaultDiagnostic());
                }
            } else {
                // Types that are instances of none of the six B classes are left as empty.
                return Result.empty();
            }
        }
    }
}
