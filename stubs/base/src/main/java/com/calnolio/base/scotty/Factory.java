// Part of the runtime stand-in: the private static method that creates instances when they are read, instead of the reader constructor.
package com.calnolio.base.scotty;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Factory {}
