// Part of the runtime stand-in: a class or method that may be extended or overridden (the open component's rules).
package com.calnolio.base.superjava;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Open {
	/** An override must call the super method first, passing its parameters on in order. */
	boolean callSuperFirst() default false;
}
