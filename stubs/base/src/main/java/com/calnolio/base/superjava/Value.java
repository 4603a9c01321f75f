// Part of the runtime stand-in: marker for value classes; SuperJava generates equals and hashCode over their fields.
package com.calnolio.base.superjava;

public interface Value {
}
