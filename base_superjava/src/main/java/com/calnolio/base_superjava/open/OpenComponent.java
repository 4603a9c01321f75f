package com.calnolio.base_superjava.open;

import com.calnolio.base_superjava.open._internal.CallSuperFirstCorrectUsageValidator;
import com.calnolio.base_superjava.open._internal.CallSuperFirstHierarchyValidator;
import com.calnolio.base_superjava.open._internal.FinalCorrectUsageValidator;
import com.calnolio.base_superjava.open._internal.FinalDefaultHierarchyValidator;
import com.calnolio.compile_superjava.component.MethodHierarchyValidator;
import com.calnolio.compile_superjava.component.SuperJavaComponent;
import com.calnolio.compile_superjava.component.Validator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The SuperJava component for {@code @com.calnolio.base.superjava.Open}.
 */
public final class OpenComponent implements SuperJavaComponent {

  /**
   * The ID of the SuperJava component.
   */
  public static final String COMPONENT_ID = "open";

  /**
   * The ID of the validator for final default methods in interfaces.
   */
  public static final String FINAL_DEFAULT_METHOD_VALIDATOR_ID = "finalDefaultMethodValidator";

  /**
   * The ID of the validator for the correct usage of the Final annotation.
   */
  public static final String FINAL_CORRECT_USAGE_VALIDATOR_ID = "finalCorrectUsageValidator";


  /**
   * The ID of the validator for call-super-first in the class hierarchy.
   */
  public static final String CALL_SUPER_FIRST_VALIDATOR_ID = "callSuperFirstHierarchyValidator";

  /**
   * The ID of the validator for the correct usage of call-super-first on methods.
   */
  public static final String CALL_SUPER_FIRST_CORRECT_USAGE_VALIDATOR_ID = "callSuperFirstCorrectUsageValidator";

  /**
   * The argument name for the {@code validateMethods} component option.
   */
  public static final String ARG_VALIDATE_METHODS = "validateMethods";


  /**
   * Whether to validate the usage of the component annotation on methods.
   */
  private boolean validateMethods;

  @Override public @NotNull String getId() {
    return COMPONENT_ID;
  }

  /**
   * A new set is built on every call, and validateMethods is read at that moment. Any argument
   * must therefore be handled before the validators are requested, or the open-annotation check
   * runs without method checks.
   */
  @Override public @NotNull Set<Validator> getValidators() {
    return Set.of(
        new OpenAnnotationValidator(validateMethods),
        new FinalCorrectUsageValidator(),
        new CallSuperFirstCorrectUsageValidator()
    );
  }

  @Override public @NotNull Set<MethodHierarchyValidator> getMethodHierarchyValidators() {
    return Set.of(
        new FinalDefaultHierarchyValidator(),
        new CallSuperFirstHierarchyValidator()
    );
  }

  /**
   * Only the key is compared and the value is never read. Any occurrence of validateMethods turns
   * method checks on, and no argument turns them off again. Any other key throws.
   */
  @Override public void handleArgument(@NotNull String key, @NotNull String value) {
    if (ARG_VALIDATE_METHODS.equals(key)) {
      validateMethods = true;
      return;
    }

    throw new IllegalArgumentException(String.format("Unknown argument with key '%s' for component '%s'.", key, COMPONENT_ID));
  }
}
