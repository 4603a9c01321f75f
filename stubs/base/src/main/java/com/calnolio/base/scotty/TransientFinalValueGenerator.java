// Part of the runtime stand-in: a method computing the value of a transient field when an instance is read.
package com.calnolio.base.scotty;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface TransientFinalValueGenerator {
	/** The name of the transient field. */
	String value();
}
