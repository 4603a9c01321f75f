// Part of the runtime stand-in: marker for classes whose fields are all final.
package com.calnolio.base.superjava;

public interface ShallowlyImmutable {
}
