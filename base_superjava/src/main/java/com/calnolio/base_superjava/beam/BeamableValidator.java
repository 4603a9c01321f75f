/*
 * Checks, once per file, each non-excluded class that inherits Beamable. The class must not be
 * private. A class must also implement BeamableObject, and an enum must implement BeamableEnum.
 * Any failed check raises a fatal error on the current class.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_ast.node.ClassNode;
import com.calnolio.compile_ast.node.EnumNode;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.FatalErrorException;
import com.calnolio.compile_superjava.component.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

final class BeamableValidator extends BeamInfoFieldResolver implements Validator {

    private static final Logger logger = LogManager.getLogger(BeamableValidator.class);

    @Override
    public @NotNull String getId() {
        // The fully qualified class name serves as this validator's id.
        return BeamableValidator.class.getName();
    }

    @Override
    public @NotNull ExecutionUnit.IncrementalCapability getIncrementalBuildCapability() {
        // FILE capability declares that the validator can run on individual class files during
        // incremental builds.
        return ExecutionUnit.IncrementalCapability.FILE;
    }

    @Override
    public void validate(@NotNull ClassFileToValidate clazz) throws FatalErrorException {

        if (clazz.getSuperJavaClassState().isClassExcluded()) {
            logger.debug("Skip class '{}' for beamable validation, because it is annotated as excluded.", clazz.getClassNode().name);
            return;
        }
        final boolean isBeamable = clazz.isInstanceOf("com.calnolio.base.scotty.Beamable");
        if (!isBeamable) {
            logger.debug("Skip class '{}' for beamable validation, because it does not inherit from '{}'.",
                    clazz.getClassNode().name, "com.calnolio.base.scotty.Beamable");
            return;
        }
        logger.debug("Pick class '{}' for beamable validation, because it inherits from '{}'.", clazz.getClassNode().name, "com.calnolio.base.scotty.Beamable");

        // The private check runs first, so a private class that is also of the wrong kind reports
        // only the visibility error.
        validateNotPrivate(clazz);
        validateInstanceType(clazz);
    }

    private void validateNotPrivate(@NotNull ClassFileToValidate clazz) throws FatalErrorException {
        // For a nested class, the access flags are taken from its InnerClasses entry. Class-file
        // top-level access flags cannot express private, so only that entry shows a private nested
        // class.
        final var access = ASMUtils.getInnerClassNode(clazz.getClassNode())
                .map(node -> node.access)
                .orElse(clazz.getClassNode().access);
        if (ASMUtils.isPrivate(access))
            throw clazz.raiseFatalErrorOnCurrentClass(String.format("The class '%s' inherits '%s' must be at least " +
                    "package-private.", clazz.getClassNode().name, "com.calnolio.base.scotty.Beamable"), null);
    }

    private void validateInstanceType(@NotNull ClassFileToValidate clazz) throws FatalErrorException {
        // Only ClassNode and EnumNode are checked. Any other kind of type node passes without a
        // kind check.
        if (clazz.getTypeNode() instanceof ClassNode) {
            var instanceIsObject = clazz.isInstanceOf("com.calnolio.base.scotty.BeamableObject");
            if (!instanceIsObject) {
                throw clazz.raiseFatalErrorOnCurrentClass(String.format("Class '%s' is an instance of '%s' but not of '%s'.",
                        ASMUtils.getSimpleName(clazz.getClassNode().name), "com.calnolio.base.scotty.Beamable",
                        "com.calnolio.base.scotty.BeamableObject"), null);
            }

        } else if (clazz.getTypeNode() instanceof EnumNode) {
            var instanceIsEnum = clazz.isInstanceOf("com.calnolio.base.scotty.BeamableEnum");
            if (!instanceIsEnum) {
                throw clazz.raiseFatalErrorOnCurrentClass(String.format("Enum '%s' is an instance of '%s' but not of '%s'.",
                        ASMUtils.getSimpleName(clazz.getClassNode().name), "com.calnolio.base.scotty.Beamable",
                        "com.calnolio.base.scotty.BeamableEnum"), null);
            }
        }
    }
}
