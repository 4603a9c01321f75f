/*
 * Rejects the Final annotation, identified by BeamCommons.FINAL_TYPE, on any method other than a
 * default method of an interface. One ERROR is raised for each offending method. Module
 * descriptors are skipped, and excluded, already enhanced or generated classes are skipped with a
 * debug log, so those classes never get these errors.
 */
package com.calnolio.base_superjava.open._internal;

import com.calnolio.base_superjava.beam.BeamCommons;
import com.calnolio.base_superjava.open.OpenComponent;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.MethodNode;

public final class FinalCorrectUsageValidator implements Validator {

	private static final Logger logger = LogManager.getLogger(FinalCorrectUsageValidator.class);

	@Override public @NotNull String getId() {
		return OpenComponent.FINAL_CORRECT_USAGE_VALIDATOR_ID;
	}

	@Override public void validate(@NotNull ClassFileToValidate classFileToValidate) {
		// skip validation of module-info
		if (ASMUtils.isModuleDescriptor(classFileToValidate.getClassNode().access)) {
			return;
		}

		if (classFileToValidate.getSuperJavaClassState().isClassExcluded()
			|| classFileToValidate.getSuperJavaClassState().isClassOriginallyEnhanced()
			|| classFileToValidate.getSuperJavaClassState().isClassOriginallyGenerated())
		{
			String className = ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode());
			logger.debug("Skip correct usage of '@{}' validation in class '{}', because it is excluded or was already analyzed by SuperJava" +
					" in a previous run.", "com.calnolio.base.superjava.Final", className);
			return;
		}

		// Computed once per class, because the interface test is the same for every method in the
		// loop.
		boolean isInterface = ASMUtils.isInterface(classFileToValidate.getClassNode().access);

		for (MethodNode method : classFileToValidate.getClassNode().methods) {
			boolean isFinalMethod = ASMUtils.findSingleAnnotation(BeamCommons.FINAL_TYPE.getDescriptor(), method).isPresent();
			// The condition is the negation of "interface and default method". An annotated
			// default method in an interface passes. An annotated abstract or static interface
			// method is reported, and so is any annotated method of a class or enum.
			if (isFinalMethod && (!isInterface || !ASMUtils.isDefaultMethod(method))) {
				// getDisplayableNameOfType fills the kind word before the class name, so the same
				// message serves classes and interfaces.
				classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
						"The method '%s' in %s '%s' can not be annotated with '@%s', because the annotation is only allowed on default interface" +
								" methods.",
						ASMUtils.toDisplayableString(method),
						ASMUtils.getDisplayableNameOfType(classFileToValidate.getClassNode()),
						ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
						"com.calnolio.base.superjava.Final"),
						null);
			}
		}
	}
}
