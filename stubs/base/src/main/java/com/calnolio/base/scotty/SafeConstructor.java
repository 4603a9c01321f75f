// Part of the runtime stand-in: a constructor that validates itself (no BEAM_INFO.validate is injected; it may call it).
package com.calnolio.base.scotty;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.CONSTRUCTOR)
public @interface SafeConstructor {}
