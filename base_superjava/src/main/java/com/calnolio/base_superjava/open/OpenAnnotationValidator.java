/*
 * Checks class files against the placement rules for the Open annotation. validate picks the
 * open-class or non-open-class rules by whether the type carries the annotation, and each set of
 * rules may pass on to a method-level check for open, final, interface or abstract types. The
 * method-level checks report only when the validateMethods flag given at construction is set, and
 * the private-method check runs after either branch. Every finding is raised as an ERROR on the
 * class being validated, so one type can collect several errors in a single run.
 */
package com.calnolio.base_superjava.open;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.SuperJavaCommons;
import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.Diagnostic;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.Validator;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;

/**
 * Validates usage of the Open annotation on classes and methods.
 */
/* package */ final class OpenAnnotationValidator implements Validator {

  /**
   * Descriptor of the Open annotation, computed once and compared against class and method
   * annotations in every check below.
   */
  private static final String openTypeDescriptor = SuperJavaCommons.TYPE_OPEN.getDescriptor();

  /**
   * Fixed at construction. When it is false, only the class-level rules in checkOpenClass and
   * checkNonOpenClass can raise errors.
   */
  private final boolean validateMethods;

  /* package */ OpenAnnotationValidator(boolean validateMethods) {
    this.validateMethods = validateMethods;
  }

  @Override public @NotNull String getId() {
    return OpenAnnotationValidator.class.getName();
  }

  /**
   * Every check here reads only the class node of the file being validated and never looks at
   * another class, which fits the FILE capability.
   */
  @Override public @NotNull ExecutionUnit.IncrementalCapability getIncrementalBuildCapability() {
    return ExecutionUnit.IncrementalCapability.FILE;
  }

  @Override public void validate(@NotNull ClassFileToValidate classFileToValidate) {
    if (!classFileToValidate.isType()) {
	  // only types are validated
	  return;
    }

	// the type can be also excluded from SuperJava analysis
	if (classFileToValidate.getSuperJavaClassState().isClassExcluded()) {
	  return;
    }

    // An annotated type is checked against the open-class rules. Any other type is checked against
    // the rule that a non-abstract class must be final.
    boolean containsOpenAnnotation = ASMUtils.findSingleAnnotation(openTypeDescriptor, classFileToValidate.getClassNode()).isPresent();
	if (containsOpenAnnotation) {
      checkOpenClass(classFileToValidate);
    } else {
      checkNonOpenClass(classFileToValidate);
	}

	// Runs after either branch, so an annotated private method is reported in open and non-open
	// types alike.
	if (validateMethods) {
	  checkPrivateMethods(classFileToValidate);
    }
  }

  private void checkOpenClass(@NotNull ClassFileToValidate classFileToValidate) {
	// In the class file, interfaces also carry ACC_ABSTRACT, so the abstract test alone would
	// already match them.
	int typeAccess = classFileToValidate.getClassNode().access;
	// forbidden on abstract classes, interfaces, and enums
	if (ASMUtils.isAbstract(typeAccess) || ASMUtils.isInterface(typeAccess) || ASMUtils.isEnum(typeAccess)) {
	  // Returning here means the methods of a rejected type are never checked against the
	  // open-class rules, and the type gets just this one class-level error.
	  classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
			  "The class '%s' can not be annotated with '%s', because the annotation is only allowed for non-abstract classes.",
			  ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
			  "com.calnolio.base.superjava.Open"), null);

	  // nothing else to check
	  return;
	}

	// forbidden on final classes
	if (ASMUtils.isFinal(typeAccess)) {
	  // A final annotated class also stops here. checkFinalClassMethods is called only from
	  // checkNonOpenClass, so the methods of this class are not checked for the annotation.
	  classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
			  "The final class '%s' can not be annotated with '%s'.",
			  ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
			  "com.calnolio.base.superjava.Open"), null);

	  // nothing else to check
	  return;
	} else if (ASMUtils.isAnonymousClass(classFileToValidate.getClassNode()) || ASMUtils.isLocalClass(classFileToValidate.getClassNode())) {
	  // methods of anonymous and local classes are not checked
	  return;
	}

	// method checks on open classes
	checkOpenClassMethods(classFileToValidate);
  }

  private void checkNonOpenClass(@NotNull ClassFileToValidate classFileToValidate) {
	int typeAccess = classFileToValidate.getClassNode().access;

	// non-abstract classes must either be final or annotated with `@Open`,
	// except enums, anonymous and local classes
	boolean isAbstract = ASMUtils.isAbstract(typeAccess);
	// Enums, anonymous classes and local classes are accepted without being final. Example: a
	// non-abstract, non-final top-level class gets the error. The same class declared abstract
	// does not, and neither does an interface, because its ACC_ABSTRACT flag makes isAbstract
	// true.
	boolean isFinalOrOpen = ASMUtils.isFinal(typeAccess) || ASMUtils.isEnum(typeAccess) ||
			ASMUtils.isAnonymousClass(classFileToValidate.getClassNode()) || ASMUtils.isLocalClass(classFileToValidate.getClassNode());
	if (!isAbstract && !isFinalOrOpen) {
	  classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
			  "The non-abstract class '%s' must be final or annotated with '%s'.",
			  ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
			  "com.calnolio.base.superjava.Open"), null);
	}

    // Final types go on to the final-method check whether or not the error above was raised.
    if (ASMUtils.isFinal(typeAccess)) {
      checkFinalClassMethods(classFileToValidate);
    }

	// Interfaces are also abstract by their access flags, so they must be tested first, or they
	// would fall into the abstract-class branch.
	if (ASMUtils.isInterface(typeAccess)) {
	  checkInterfaceMethods(classFileToValidate);
	} else if (isAbstract){
	  checkAbstractClassMethods(classFileToValidate);
	}
  }

  /**
   * Reached only for a final class without the annotation. Each annotated method gets its own
   * error.
   */
  private void checkFinalClassMethods(@NotNull ClassFileToValidate classFileToValidate) {
	if (!validateMethods) {
	  return;
	}
	assert ASMUtils.isFinal(classFileToValidate.getClassNode().access);

    // no method of a final class may be annotated with `@Open`
	for (MethodNode method : classFileToValidate.getClassNode().methods) {
	  if (ASMUtils.findSingleAnnotation(openTypeDescriptor, method).isPresent()) {
		classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
				"The method '%s' in final class '%s' can not be annotated with '%s'.",
				ASMUtils.toDisplayableString(method),
				ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
				"com.calnolio.base.superjava.Open"), null);
		}
	}

  }

  /**
   * Reports every annotated method of the interface, whatever its kind, with one error per method.
   */
  private void checkInterfaceMethods(@NotNull ClassFileToValidate classFileToValidate) {
	if (!validateMethods) {
	  return;
	}
	assert ASMUtils.isInterface(classFileToValidate.getClassNode().access);

    // no method of an interface may be annotated with `@Open`
	for (MethodNode method : classFileToValidate.getClassNode().methods) {
	  if (ASMUtils.findSingleAnnotation(openTypeDescriptor, method).isPresent()) {
		classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
				"The method '%s' in interface '%s' can not be annotated with '%s'.",
				ASMUtils.toDisplayableString(method),
				ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
				"com.calnolio.base.superjava.Open"), null);
	  }
	}
  }

  /**
   * Runs on every validated type. A private annotated method in a final class therefore gets both
   * this error and the one from checkFinalClassMethods.
   */
  private void checkPrivateMethods(@NotNull ClassFileToValidate classFileToValidate) {
	if (!validateMethods) {
	  return;
	}

	// private methods are not allowed to contain `@Open`, no matter the access of the containing class
	for (MethodNode method : classFileToValidate.getClassNode().methods) {
	  if (ASMUtils.isPrivate(method.access) && ASMUtils.findSingleAnnotation(openTypeDescriptor, method).isPresent()) {
		classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
				"The private method '%s' in class '%s' can not be annotated with '%s'.",
				ASMUtils.toDisplayableString(method),
				ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
				"com.calnolio.base.superjava.Open"), null);
      }
	}
  }

  /**
   * Reached only for a non-final, non-abstract, non-local open class. Each remaining method must
   * be either final or annotated, but not both.
   */
  private void checkOpenClassMethods(@NotNull ClassFileToValidate classFileToValidate) {
	if (!validateMethods) {
      return;
    }
	assert ASMUtils.findSingleAnnotation(openTypeDescriptor, classFileToValidate.getClassNode()).isPresent();

	for (MethodNode method : classFileToValidate.getClassNode().methods) {
      // constructors and class initializers are skipped
      if (ASMUtils.isConstructor(method) || ASMUtils.isClassInitializationMethod(method) ||
              // skip private methods, they are checked in `checkPrivateMethods(...)`
              ASMUtils.isPrivate(method.access) ||
              // skip bridge methods javac generates, the user can neither make them final nor annotate them
              (method.access & Opcodes.ACC_SYNTHETIC) != 0
      ) {
        continue;
      }

      boolean isFinal = ASMUtils.isFinal(method.access);
	  boolean isAnnotatedWithOpen = ASMUtils.findSingleAnnotation(openTypeDescriptor, method).isPresent();

	  // exactly one of final and `@Open` is required
	  if (sameValue(isFinal, isAnnotatedWithOpen)) {
        // Both flags equal means an error. `@Open final void f()` and a plain `void g()` are
        // reported, while `final void h()` and `@Open void k()` pass.
        String diagnosticMessage = String.format(
                "The method '%s' in the with '%s' annotated class '%s' must either be final or annotated with '%s'.",
                ASMUtils.toDisplayableString(method),
                "com.calnolio.base.superjava.Open",
                ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
                "com.calnolio.base.superjava.Open"
        );
        classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, diagnosticMessage, null);
      }
	}
  }

  /**
   * Helper for the both-or-neither test in checkOpenClassMethods.
   */
  private boolean sameValue(boolean first, boolean second) {
	return first == second;
    }

  private void checkAbstractClassMethods(@NotNull ClassFileToValidate classFileToValidate) {
	if (!validateMethods) {
	  return;
	}
	assert ASMUtils.isAbstract(classFileToValidate.getClassNode().access);

	for (MethodNode method : classFileToValidate.getClassNode().methods) {
	  // Only abstract methods are inspected. Concrete methods of an abstract class are not checked
	  // here, whether or not they are annotated.
	  if (ASMUtils.isAbstract(method.access) &&
		  // constructors and class initializers are skipped
		  !(ASMUtils.isConstructor(method) || ASMUtils.isClassInitializationMethod(method)) &&
		  // abstract methods can not be annotated with `@Open`
		  ASMUtils.findSingleAnnotation(openTypeDescriptor, method).isPresent()) {

		classFileToValidate.raiseDiagnosticOnCurrentClass(Diagnostic.Kind.ERROR, String.format(
				"The abstract method '%s' in class '%s' can not be annotated with '%s'.",
				ASMUtils.toDisplayableString(method),
				ASMUtils.toFullyQualifiedName(classFileToValidate.getClassNode()),
				"com.calnolio.base.superjava.Open"), null);
	  }
	}
  }
}
