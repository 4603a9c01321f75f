/*
 * Reports each method that the inherited isCallSuperFirst accepts but that is static, abstract or
 * final, or that is a default method of an interface. One ERROR is raised per such method. Module
 * descriptors are skipped, and so are classes that are excluded, already enhanced or generated;
 * those classes are logged at debug level.
 */
package com.calnolio.base_superjava.open._internal;

import com.calnolio.base_superjava.open.OpenComponent;
import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.MethodNode;

public final class CallSuperFirstCorrectUsageValidator extends CallSuperFirstSupport implements Validator {

	private static final Logger logger = LogManager.getLogger(CallSuperFirstCorrectUsageValidator.class);

	@Override public @NotNull String getId() {
		return OpenComponent.CALL_SUPER_FIRST_CORRECT_USAGE_VALIDATOR_ID;
	}

	@Override public void validate(@NotNull ClassFileToValidate classFileToValidate) {
		// skip validation of module-info
		if (ASMUtils.isModuleDescriptor(classFileToValidate.getClassNode().access)) {
			return;
		}

		// According to the log message, enhanced and generated classes were already analysed in a
		// previous run, so they get no diagnostics from this validator.
		if (classFileToValidate.getSuperJavaClassState().isClassExcluded()
			|| classFileToValidate.getSuperJavaClassState().isClassOriginallyEnhanced()
			|| classFileToValidate.getSuperJavaClassState().isClassOriginallyGenerated())
		{
			String className = ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode());
			logger.debug("Skip correct usage of '@{}({} = true)' validation in class '{}', because it is excluded or was already analyzed by SuperJava" +
				" in a previous run.", "com.calnolio.base.superjava.Open", "callSuperFirst", className);
			return;
		}

		for (MethodNode method : classFileToValidate.getClassNode().methods) {
			// `&&` binds tighter than `||`, so the default-method test applies only inside
			// interfaces. Example: an annotated static method in any class is reported, while an
			// annotated non-final instance method with a body passes.
			if (isCallSuperFirst(method) && (ASMUtils.isStatic(method.access) || ASMUtils.isAbstract(method.access)
					|| ASMUtils.isFinal(method.access)
					|| ASMUtils.isInterface(classFileToValidate.getClassNode().access) && ASMUtils.isDefaultMethod(method))) {
				classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
						"The method '%s' can not be annotated with '@%s(%s = true)', because the annotation is only allowed on non-abstract," +
								" non-final, non-default, non-static methods.",
						ASMUtils.toDisplayableString(method),
						"com.calnolio.base.superjava.Open",
						"callSuperFirst")
						, null);
			}
		}
	}
}
