/*
 * Recognizes fields typed with the com.calnolio.base.collection interfaces and wraps them as
 * ExtendsBeamableFieldType instances. The creator tests the field type against a chain of
 * read-only base types in a fixed order. For the first base type that matches, the exact declared
 * name must appear in that family's set of accepted interface names; otherwise the default
 * diagnostic is returned. Generic families collect and count their type parameters, primitive list
 * families use none, and each family decides writability by testing its W interfaces. A type
 * outside every family yields an empty result.
 */
package com.calnolio.base_superjava.beam._internal;

import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.Result;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper class which provides the implementation for {@code base.collection} fields.
 */
public final class CollectionFieldType extends ExtendsBeamableFieldType {

    // Static final fields ------------------------------------------------------------------------

    private static final Set<String> LIST_SET_TYPES = Set.of("com.calnolio.base.collection.listset.IListSet",
            "com.calnolio.base.collection.listset.WListSet", "com.calnolio.base.collection.listset.RListSet");
    /**
     * Also holds the list-set names, so a list-set type that reached the RList branch would pass
     * the exact-name check there.
     */
    private static final Set<String> LIST_TYPES = Set.of("com.calnolio.base.collection.list.IList",
            "com.calnolio.base.collection.listset.IListSet", "com.calnolio.base.collection.list.WList",
            "com.calnolio.base.collection.listset.WListSet", "com.calnolio.base.collection.list.RList",
            "com.calnolio.base.collection.listset.RListSet");
    private static final Set<String> SET_TYPES = Set.of("com.calnolio.base.collection.set.ISet",
            "com.calnolio.base.collection.set.WSet", "com.calnolio.base.collection.listset.WListSet",
            "com.calnolio.base.collection.listset.IListSet", "com.calnolio.base.collection.set.RSet",
            "com.calnolio.base.collection.listset.RListSet");
    /**
     * Eight accepted map interface names; a declared type outside them gets the default
     * diagnostic, even if it is an RMap subtype.
     */
    private static final Set<String> MAP_TYPES = Set.of("com.calnolio.base.collection.map.IMap",
            "com.calnolio.base.collection.map.ILinkedMap", "com.calnolio.base.collection.map.WMap",
            "com.calnolio.base.collection.map.WLinkedMap", "com.calnolio.base.collection.map.WMapOfLists",
            "com.calnolio.base.collection.map.RMap", "com.calnolio.base.collection.map.RLinkedMap",
            "com.calnolio.base.collection.map.RMapOfLists");
    /**
     * Each of the five primitive list families accepts exactly its I, W and R interface names.
     */
    private static final Set<String> INT_LIST_TYPES = Set.of("com.calnolio.base.collection.list.IIntList",
            "com.calnolio.base.collection.list.WIntList", "com.calnolio.base.collection.list.RIntList");
    private static final Set<String> LONG_LIST_TYPES = Set.of("com.calnolio.base.collection.list.ILongList",
            "com.calnolio.base.collection.list.WLongList", "com.calnolio.base.collection.list.RLongList");
    private static final Set<String> DOUBLE_LIST_TYPES = Set.of("com.calnolio.base.collection.list.IDoubleList",
            "com.calnolio.base.collection.list.WDoubleList", "com.calnolio.base.collection.list.RDoubleList");
    private static final Set<String> BOOLEAN_LIST_TYPES = Set.of("com.calnolio.base.collection.list.IBooleanList",
            "com.calnolio.base.collection.list.WBooleanList", "com.calnolio.base.collection.list.RBooleanList");
    private static final Set<String> BYTE_LIST_TYPES = Set.of("com.calnolio.base.collection.list.IByteList",
            "com.calnolio.base.collection.list.WByteList", "com.calnolio.base.collection.list.RByteList");

    // Instance fields ----------------------------------------------------------------------------

    private final boolean writable;

    // Constructors -------------------------------------------------------------------------------

    private CollectionFieldType(@NotNull AbstractTypeUseInfo typeInfo, boolean nullable,
                                @NotNull BeamInfoField beamInfoField,
                                @NotNull List<TypeParameter> typeParameters, boolean requireFinalFieldInitializerFromOwner,
                                boolean writable) {
        // requireFinalFieldInitializerFromOwner is passed to the superclass, while writable is
        // kept here for isWritable.
        super(typeInfo, nullable, beamInfoField, typeParameters, requireFinalFieldInitializerFromOwner);
        this.writable = writable;
    }

    // Methods ------------------------------------------------------------------------------------

    /**
     * @return {@code true} if the collection is a writable collection (a collection which implements the {@code W} type).
     */
    public boolean isWritable() {
        return this.writable;
    }

    // Inner classes ------------------------------------------------------------------------------

    static final class CollectionFieldTypeCreator extends ExtendsBeamableFieldTypeCreator {

        CollectionFieldTypeCreator(@NotNull Context context) {
            super(context);
        }

        @NotNull
        @Override
        Result<BeamableFieldType> createIfResponsible() {
            // Worked example: a field declared as WList<String> fails the RListSet test, passes
            // the RList test, is in LIST_TYPES, has one type parameter and is a WList instance, so
            // it is built with writable true.
            TypeName typeName = getTypeInfo().getTypeName();
            String fullyQualifiedName = typeName.fullyQualifiedName();
            InheritanceUtil inheritanceUtil = InheritanceUtil.getInstance(getEnhance());
            // The first branch whose base type matches decides the outcome, so a type matching
            // RListSet never reaches the RList or RSet branches.
            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.listset.RListSet")) {
                // The exact declared name must be an accepted interface; a user class implementing
                // RListSet passes the test above but fails here with the default diagnostic.
                if (!LIST_SET_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                // An error from collecting type parameters, or a count other than one, is returned
                // before the beam info is looked up.
                return collectTypeParameters()
                        .flatMap(typeParameterCountCheck(1))
                        .flatMap(typeParameters -> {
                            boolean writable = inheritanceUtil.isInstanceOf(typeName,
                                    "com.calnolio.base.collection.listset.WListSet");
                            // writable is passed twice, as requireFinalFieldInitializerFromOwner
                            // and as writable, so both flags are true for a WListSet type and both
                            // are false otherwise.
                            return getBeamInfoField()
                                    .flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                                            isNullable(), beamInfoField, typeParameters, writable, writable)));
                        });
            }

            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.RList")) {
                if (!LIST_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                return collectTypeParameters()
                        .flatMap(typeParameterCountCheck(1))
                        .flatMap(typeParameters -> {
                            boolean writable = inheritanceUtil.isInstanceOf(typeName,
                                    "com.calnolio.base.collection.list.WList");
                            return getBeamInfoField()
                                    .flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                                            isNullable(), beamInfoField, typeParameters, writable, writable)));
                        });
            }

            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.set.RSet")) {
                if (!SET_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                return collectTypeParameters()
                        .flatMap(typeParameterCountCheck(1))
                        .flatMap(typeParameters -> {
                            boolean writable = inheritanceUtil.isInstanceOf(typeName,
                                    "com.calnolio.base.collection.set.WSet");
                            return getBeamInfoField()
                                    .flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                                            isNullable(), beamInfoField, typeParameters, writable, writable)));
                        });
            }

            // Maps need exactly two collected type parameters; with one,
            // typeParameterCountCheck(2) returns its error instead.
            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.map.RMap")) {
                if (!MAP_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                return collectTypeParameters()
                        .flatMap(typeParameterCountCheck(2))
                        .flatMap(typeParameters -> {
                            // The map is writable if its type is an instance of any of the three
                            // writable map interfaces.
                            boolean writable = inheritanceUtil.isInstanceOf(typeName,
                                    "com.calnolio.base.collection.map.WMap")
                                    || inheritanceUtil.isInstanceOf(typeName,
                                    "com.calnolio.base.collection.map.WLinkedMap")
                                    || inheritanceUtil.isInstanceOf(typeName,
                                    "com.calnolio.base.collection.map.WMapOfLists");
                            return getBeamInfoField().flatMap(beamInfoField -> Result.of(new CollectionFieldType(
                                    getTypeInfo(), isNullable(), beamInfoField, typeParameters, writable, writable)));
                        });
            }
            // Primitive lists skip collectTypeParameters, so the empty parameter list makes the
            // superclass pick the plain readBeamable and writeBeamable descriptors instead of the
            // array variants.
            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.RIntList")) {
                if (!INT_LIST_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                // Primitive lists pass an empty parameter list and false as the
                // requireFinalFieldInitializerFromOwner flag. No type parameters are collected for them.
                boolean writable = inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.WIntList");
                return getBeamInfoField().flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                        isNullable(), beamInfoField, List.of(), false, writable)));
            }
            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.RLongList")) {
                if (!LONG_LIST_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                boolean writable = inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.WLongList");
                return getBeamInfoField().flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                        isNullable(), beamInfoField, List.of(), false, writable)));
            }
            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.RDoubleList")) {
                if (!DOUBLE_LIST_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                boolean writable = inheritanceUtil.isInstanceOf(typeName,
                        "com.calnolio.base.collection.list.WDoubleList");
                return getBeamInfoField().flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                        isNullable(), beamInfoField, List.of(), false, writable)));
            }
            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.RBooleanList")) {
                if (!BOOLEAN_LIST_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                boolean writable = inheritanceUtil.isInstanceOf(typeName,
                        "com.calnolio.base.collection.list.WBooleanList");
                return getBeamInfoField().flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                        isNullable(), beamInfoField, List.of(), false, writable)));
            }
            // Last family; its writability comes from WByteList, in the same way as for the other
            // primitive lists.
            if (inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.RByteList")) {
                if (!BYTE_LIST_TYPES.contains(fullyQualifiedName)) {
                    return Result.error(getDefaultDiagnostic());
                }
                boolean writable = inheritanceUtil.isInstanceOf(typeName, "com.calnolio.base.collection.list.WByteList");
                return getBeamInfoField().flatMap(beamInfoField -> Result.of(new CollectionFieldType(getTypeInfo(),
                        isNullable(), beamInfoField, List.of(), false, writable)));
            }
            // No collection base type matched, so the result carries neither a field type nor a
            // diagnostic.
            return Result.empty();
        }
    }
}
