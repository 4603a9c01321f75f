// Part of the runtime stand-in: marker for classes whose fields are final and hold only deeply immutable values.
package com.calnolio.base.superjava;

public interface DeeplyImmutable extends ShallowlyImmutable {
}
