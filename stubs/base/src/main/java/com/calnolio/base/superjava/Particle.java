// Part of the runtime stand-in: marker for beamable particles, classes that wrap exactly one value.
package com.calnolio.base.superjava;

public interface Particle {
}
