// Part of the runtime stand-in: a no-argument method the generated reader constructor calls after the fields are read.
package com.calnolio.base.scotty.underthehood;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface AfterMaterializing {
}
