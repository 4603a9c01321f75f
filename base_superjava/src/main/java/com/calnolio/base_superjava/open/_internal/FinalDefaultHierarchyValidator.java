/*
 * Reports an error when a method overrides an interface default method that carries the Beam final
 * annotation. Static methods and methods excluded in their owner's class state are not reported.
 * Classes are first filtered by shouldValidateMethodHierarchyOfClass, and validateMethodHierarchy
 * then compares one method with one parent method. The validator holds no state of its own and
 * does not read or change temporaryValues.
 */
package com.calnolio.base_superjava.open._internal;

import com.calnolio.base_superjava.beam.BeamCommons;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.MethodContext;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class FinalDefaultHierarchyValidator implements MethodHierarchyValidator {
    @Override
    @NotNull
    public String getId() {
        return "finalDefaultMethodValidator";
    }

    @Override
    public boolean shouldValidateMethodHierarchyOfClass(@NotNull ClassFileToValidate classFile) {
        // Classes excluded from SuperJava processing are skipped,
        // unless they were originally enhanced or generated.
        return !classFile.getSuperJavaClassState().isClassExcluded()
                || classFile.getSuperJavaClassState().isClassOriginallyEnhanced()
                || classFile.getSuperJavaClassState().isClassOriginallyGenerated();
    }

    /**
     * The conditions short-circuit, so the annotation lookup on the parent runs only after the
     * interface, exclusion and static checks pass. Any failing condition means no diagnostic is
     * raised.
     */
    @Override
    public void validateMethodHierarchy(
            @NotNull final MethodContext method,
            @NotNull final MethodContext parentMethod,
            @NotNull final List<String> temporaryValues) {
        // Reports non-excluded, non-static methods overriding an interface method annotated as final.
        if (ASMUtils.isInterface(parentMethod.getOwnerClassNode().access)
                && !method.getOwnerSuperJavaClassState().isMethodExcluded(ASMUtils.toAsmMethod(method.getAsmMethodNode()))
                && !ASMUtils.isStatic(method.getAsmMethodNode().access)
                && ASMUtils.findSingleAnnotation(BeamCommons.FINAL_TYPE.getDescriptor(), parentMethod.getAsmMethodNode()).isPresent()) {
            // The annotation name in the message is a fixed string, separate from
            // BeamCommons.FINAL_TYPE used in the check, so renaming one does not update the other.
            // The owner class name is passed again as the diagnostic's own argument.
            method.raiseDiagnostic(
                    Diagnostic.Kind.ERROR,
                    String.format(
                            "The method '%s' in %s '%s' can not override the with '@%s' annotated default method from interface '%s'.",
                            ASMUtils.toDisplayableString(method.getAsmMethodNode()),
                            ASMUtils.getDisplayableNameOfType(method.getOwnerClassNode()),
                            ASMUtils.toFullyQualifiedName(method.getOwnerClassNode()),
                            "com.calnolio.base.superjava.Final",
                            ASMUtils.toFullyQualifiedName(parentMethod.getOwnerClassNode())),
                    ASMUtils.toFullyQualifiedName(method.getOwnerClassNode()),
                    null);
        }
    }
}
