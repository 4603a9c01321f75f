package com.calnolio.base_superjava.equals_hashcode;

import com.calnolio.compile_superjava.component.Enhancer;
import com.calnolio.compile_superjava.component.SuperJavaComponent;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link SuperJavaComponent} that generates {@code equals} and {@code hashCode} methods for all
 * classes that are instances of com.calnolio.base.superjava.Value.
 */
public final class EqualsHashCodeComponent implements SuperJavaComponent {
  public static final String COMPONENT_ID = "equalsHashCode";
  /**
   * The enhancer id is the enhancer's fully qualified class name, so renaming or moving that class
   * changes the id.
   */
  public static final String EQUALS_HASH_CODE_ENHANCER_ID =
          EqualsHashCodeEnhancer.class.getName();

  @NotNull
  @Override
  public String getId() {
    return COMPONENT_ID;
  }

  @NotNull
  @Override
  public Set<Enhancer> getEnhancers() {
    // Each call returns a fresh enhancer instance.
    return Set.of(new EqualsHashCodeEnhancer());
  }
}
