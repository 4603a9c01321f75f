/*
 * Enforces the beam rules on one compiled class at a time and turns every violation into compile
 * errors. validate first checks, once, that the combination table is consistent with itself and
 * skips module descriptors. It then checks the enum and superclass requirements, the interface
 * combination table, and each instance field of beamable objects and beamable enums. Field types
 * go through checkFieldType, which recurses through checkJokerUses into the type arguments of base
 * collections. Findings are collected in a local list and reported only at the end, with the last
 * one raised as a fatal error.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.FieldNode;
import com.calnolio.compile_base.info.FieldInfo;
import com.calnolio.compile_base.info.JokerUseInfo;
import com.calnolio.compile_base.info.TypeAsJokerUseInfo;
import com.calnolio.compile_base.info.common.AbstractTypeUseInfo;
import com.calnolio.compile_base.modifier.Modifier;
import com.calnolio.compile_base.name.TypeName;
import com.calnolio.compile_base.util.ListUtil;
import com.calnolio.compile_superjava.InheritanceUtil;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Context;
import com.calnolio.compile_superjava.component.DefaultDiagnostic;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.ClassNode;

/**
 * Validates beam rules for classes that implement Beamable, Particle or a deeply immutable superJava interface.
 */
final class BeamRulesValidator implements Validator
{
    /**
     * Slash-separated internal-name prefix matched against classNode.name. Classes under it are
     * exempt from the combination rules, and that includes the listed base classes such as
     * com/calnolio/base/scotty/BeamableParticle.
     */
    private static final String BASE_PACKAGE_PREFIX = "com/calnolio/base/";

    /**
     * The combination rules that must be maintained. They are given in the form 'if a class implements the key, then it
     * must also implement one of the values in the list'.
     */
    private final Map<String, List<String>> COMBINATION_RULES = Map.of("com.calnolio.base.superjava.Value",
            List.of("com.calnolio.base.scotty.BeamableParticle", "com.calnolio.base.scotty.BeamableValue",
                    "com.calnolio.base.scotty.DeeplyImmutableBeamableValue", "com.calnolio.base.scotty.FacelessBeamableValue"),
            "com.calnolio.base.superjava.DeeplyImmutable",
            List.of("com.calnolio.base.scotty.BeamableParticle", "com.calnolio.base.scotty.DeeplyImmutableBeamableValue",
                    "com.calnolio.base.scotty.DeeplyImmutableBeamableObject", "com.calnolio.base.scotty.FacelessBeamableValue"),
            "com.calnolio.base.scotty.Beamable",
            List.of("com.calnolio.base.scotty.BeamableObject"),
            "com.calnolio.base.superjava.Particle",
            List.of("com.calnolio.base.scotty.BeamableParticle"));

    /**
     * Flag that indicates whether the rules were checked for consistency.
     */
    private boolean rulesChecked = false;

    @Override
    @NotNull
    public String getId()
    {
        return BeamRulesValidator.class.getName();
    }

    @Override
    public void validate(@NotNull ClassFileToValidate classFile) throws FatalErrorException
    {
        // Runs before the module descriptor check, so the table is verified on the very first call
        // whatever the file kind. The class file itself serves as the Context for resolving the
        // rule types.
        checkRulesConsistency((Context) classFile);
        // Module descriptors are left out of every check below.
        if (ASMUtils.isModuleDescriptor(classFile.getClassNode().access))
        {
            return;
        }

        final String className = ASMUtils.toFullyQualifiedName(classFile.getClassNode());

        boolean isShallowlyImmutable = classFile.isInstanceOf("com.calnolio.base.superjava.ShallowlyImmutable");
        boolean isDeeplyImmutable = classFile.isInstanceOf("com.calnolio.base.superjava.DeeplyImmutable");
        int classAccessFlags = classFile.getClassNode().access;
        InheritanceUtil inheritanceUtil = InheritanceUtil.getInstance(classFile);
        ClassNode superClassNode = classFile.getSuperClassNode();
        // Collected rather than raised at once, so every problem in the class is reported before
        // the final fatal diagnostic ends validation.
        List<Diagnostic> diagnostics = new ArrayList<>();
        boolean isBeamableEnum = classFile.isInstanceOf("com.calnolio.base.scotty.BeamableEnum");

        // A class that reaches BeamableEnum through any supertype must carry the enum access flag.
        if (isBeamableEnum && !ASMUtils.isEnum(classAccessFlags))
        {
            diagnostics.add(DefaultDiagnostic.error(String.format("The class '%s' implements '%s' and hence must be an enum.", className,
                        "com.calnolio.base.scotty.BeamableEnum"))
                    .setLocation(className)
                    .build());
        }

        // Check that deeply immutable classes have only deeply immutable beamable super classes.
        if (!BeamCommons.isDirectlyDerivedFromDatalessClass(classFile.getClassNode()) && isDeeplyImmutable &&
                !inheritanceUtil.isInstanceOf(classFile.getClassNode(), "com.calnolio.base.scotty.BeamableEnum") &&
                !(inheritanceUtil.isInstanceOf(superClassNode, "com.calnolio.base.superjava.DeeplyImmutable")
                        && inheritanceUtil.isInstanceOf(superClassNode, BeamCommons.BEAMABLE_OBJECT_INTERNAL)))
        {
            // Raised only for a deeply immutable class that is not directly derived from a
            // dataless class, is not a BeamableEnum, and whose superclass is not both
            // DeeplyImmutable and a BeamableObject. A DeeplyImmutable class extending a beamable
            // superclass that is not DeeplyImmutable fails here.
            diagnostics.add(DefaultDiagnostic.error("The deeply immutable beamable class '" + className +
                        "' must have a super class that also is deeply immutable beamable.")
                    .setLocation(className)
                    .build());

        }

        // Only beamable objects and beamable enums get the combination and field checks. Other
        // classes get only the checks above.
        if (classFile.isInstanceOf("com.calnolio.base.scotty.BeamableObject") || isBeamableEnum)
        {
            // Enums skip the super type combination check.
            if (!isBeamableEnum)
            {
                checkSuperTypeCombinations(diagnostics, classFile);
            }

            // Each field is checked on its own, and one field can add both a final-field error and
            // a type error.
            for (FieldNode fieldNode : classFile.getTypeNode().getFields())
            {
                FieldInfo fieldInfo = fieldNode.info();
                // Static, transient and array fields are skipped entirely, so neither the final
                // rule nor the type rule applies to them. A non-final int[] field in a
                // ShallowlyImmutable class therefore yields no error.
                if (isStatic(fieldInfo) || fieldInfo.type.getArrayDimensionCount() != 0 || isTransient(fieldInfo))
                {
                    continue;
                }

                // Any non-final instance field breaks shallow immutability, whatever its type,
                // primitives included.
                if (isShallowlyImmutable && !isFinal(fieldInfo))
                {
                    diagnostics.add(DefaultDiagnostic.error(String.format("The immutable class '%s' must only have final fields, " +
                                    "but field '%s' is not final.", className, BeamCommons.getTypeAndName(fieldNode)))
                            .setLocation(className)
                            .build());
                }

                // Primitive fields are subject only to the final rule; every other type goes
                // through checkFieldType.
                boolean isPrimitive = BeamCommons.isPrimitive(fieldInfo.type.getTypeName());
                if (!isPrimitive)
                {
                    checkFieldType(diagnostics, inheritanceUtil, className, fieldNode, fieldInfo.type, isDeeplyImmutable);
                }
            }
        }

        // Report errors found in classFile
        for (int i = 0; i < diagnostics.size() - 1; i++)
        {
            // Every diagnostic but the last is raised as an ordinary one. With three errors,
            // indices 0 and 1 are raised here and index 2 is thrown below. For an empty list the
            // loop bound is -1, so nothing runs.
            classFile.raiseDiagnostic(diagnostics.get(i));
        }

        if (!diagnostics.isEmpty())
        {
            // The last diagnostic becomes fatal and the thrown exception ends validation. A class
            // with no problems returns normally.
            throw classFile.raiseFatalErrorDiagnostic(diagnostics.get(diagnostics.size() - 1));
        }
    }

    @NotNull
    @Override
    public ExecutionUnit.IncrementalCapability getIncrementalBuildCapability()
    {
        return ExecutionUnit.IncrementalCapability.FILE;
    }

    private boolean isFinal(@NotNull FieldInfo fieldInfo)
    {
        // The modifier helpers test the source-level modifiers held in FieldInfo, not ASM access
        // flags.
        return fieldInfo.modifiers.stream().anyMatch(mod -> mod == Modifier.FINAL);
    }

    private boolean isStatic(@NotNull FieldInfo fieldInfo)
    {
        return fieldInfo.modifiers.stream().anyMatch(mod -> mod == Modifier.STATIC);
    }

    private boolean isTransient(@NotNull FieldInfo fieldInfo)
    {
        return fieldInfo.modifiers.stream().anyMatch(mod -> mod == Modifier.TRANSIENT);
    }

    /**
     * Reports errors for one field type, or for a type argument reached by recursion. It accepts
     * JOKER kinds, known deeply immutable types and BeamableEnum types for any class. Types that
     * are neither base collections nor Beamable raise nothing here.
     */
    private void checkFieldType(List<Diagnostic> diagnostics, InheritanceUtil inheritanceUtil, String className,
                                FieldNode fieldNode, AbstractTypeUseInfo fieldType, boolean isDeeplyImmutable)
    {
        TypeName fieldTypeName = fieldType.getTypeName();
        if (fieldTypeName.getKind() == TypeName.Kind.JOKER)
        {
            return;
        }

        if (BeamCommons.isKnownDeeplyImmutable(fieldTypeName.fullyQualifiedName()))
        {
            return;
        }

        if (inheritanceUtil.isInstanceOf(fieldTypeName, "com.calnolio.base.scotty.BeamableEnum"))
        {
            return;
        }

        // Base collections are checked at two levels. In a deeply immutable class the collection
        // itself must be immutable, and each type argument is then checked recursively, so a
        // collection of collections has its inner element types checked too.
        if (BeamCommons.isBaseCollection(fieldTypeName))
        {
            boolean isImmutableBaseCollection = BeamCommons.isImmutableBaseCollection(fieldTypeName);
            if (isDeeplyImmutable && !isImmutableBaseCollection)
            {
                diagnostics.add(DefaultDiagnostic.error(String.format("The deeply immutable class '%s' has a field '%s', " +
                                "which is a mutable collection.", className, BeamCommons.getTypeAndName(fieldNode)))
                        .setLocation(className)
                        .build());
            }
            // Runs after a mutable-collection error as well, so the element types are still
            // reported.
            checkJokerUses(diagnostics, inheritanceUtil, fieldType, className, fieldNode, isDeeplyImmutable);
        }
        else if (isDeeplyImmutable && inheritanceUtil.isInstanceOf(fieldTypeName, "com.calnolio.base.scotty.Beamable") &&
                !(inheritanceUtil.isInstanceOf(fieldTypeName, "com.calnolio.base.superjava.DeeplyImmutable")))
        {
            // Only deeply immutable classes are restricted here: a Beamable field type must also
            // be DeeplyImmutable.
            diagnostics.add(DefaultDiagnostic.error(String.format("The deeply immutable beamable class '%s' has a field '%s', " +
                    "which is not itself deeply immutable, nor a collection of deeply immutables, nor a primitive immutable, " +
                    "nor a BeamableEnum.", className, BeamCommons.getTypeAndName(fieldNode)))
                    .setLocation(className)
                    .build());
        }
    }

    private void checkJokerUses(List<Diagnostic> diagnostics, InheritanceUtil inheritanceUtil, AbstractTypeUseInfo typeUseInfo,
                                String className, FieldNode fieldNode, boolean isDeeplyImmutable)
    {
        // jokerUses is a list of lists. Only TypeAsJokerUseInfo entries carry a type to recurse
        // into; other JokerUseInfo kinds are ignored.
        for (List<JokerUseInfo> jokerUse : typeUseInfo.jokerUses)
        {
            for (JokerUseInfo jokerUseInfo : jokerUse)
            {
                if (jokerUseInfo instanceof TypeAsJokerUseInfo)
                {
                    // The recursion keeps the original fieldNode, so messages about an element
                    // type still name the enclosing field.
                    checkFieldType(diagnostics, inheritanceUtil, className, fieldNode, (TypeAsJokerUseInfo) jokerUseInfo, isDeeplyImmutable);
                }
            }
        }
    }

    private void checkSuperTypeCombinations(List<Diagnostic> diagnostics, @NotNull ClassFileToValidate classFile)
    {
        if (isBaseClass(classFile))
        {
            return;
        }

        for (String interfaceName : COMBINATION_RULES.keySet())
        {
            if (classFile.isInstanceOf(interfaceName))
            {
                List<String> interfaceImpls = COMBINATION_RULES.get(interfaceName);
                // A key interface is satisfied if the class is an instance of at least one listed
                // type. Each unmet key adds its own diagnostic.
                if (interfaceImpls.stream().noneMatch(classFile::isInstanceOf))
                {
                    diagnostics.add(DefaultDiagnostic.error(String.format("The class '%s' implements '%s' and must hence use " +
                                    "one of the base classes '%s'.",
                            ASMUtils.toFullyQualifiedName(classFile.getClassNode().name), interfaceName, ListUtil.toString(interfaceImpls, ", ")))
                            .setLocation(classFile.getClassNode().name)
                            .build());
                }
            }
        }
    }

    private boolean isBaseClass(@NotNull ClassFileToValidate classFile)
    {
        return classFile.getClassNode().name.startsWith(BASE_PACKAGE_PREFIX);
    }

    /**
     * Each listed type must itself implement its key interface; otherwise a rule would demand a
     * combination that cannot exist. A break throws an internal fatal error.
     */
    private void checkRulesConsistency(@NotNull Context context) throws FatalErrorException
    {
        if (!rulesChecked)
        {
            InheritanceUtil inheritanceUtil = InheritanceUtil.getInstance(context);
            for (Map.Entry<String, List<String>> basicRule : COMBINATION_RULES.entrySet())
            {
                String interfaceName = basicRule.getKey();
                List<String> baseClassNames = basicRule.getValue();
                // Finds the first listed type that does not implement the key; null means the rule
                // holds.
                String unimplementing = baseClassNames.stream().filter(baseClassName -> !inheritanceUtil.isInstanceOf(baseClassName, interfaceName)).findFirst().orElse(null);
                if (unimplementing != null)
                {
                    throw context.raiseFatalErrorDiagnostic(String.format("Internal error, combination rules for '%s' are inconsistent " +
                            "at '%s'. Please file a bug report.", interfaceName, unimplementing), null, null);
                }
            }
            // Set only after every rule passes, so the check runs once per validator instance.
            rulesChecked = true;
        }
    }
}
