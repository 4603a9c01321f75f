/*
 * Holds an int, a double and the varargs labels array, stored as passed without a copy; it
 * declares no equals or hashCode of its own.
 */
package example;

import com.calnolio.base.superjava.Value;

/** A Value: SuperJava generates equals and hashCode over its fields. */
public final class Point implements Value {
	private final int x;
	private final double y;
	private final String[] labels;

	public Point(int x, double y, String... labels) {
		this.x = x;
		this.y = y;
		this.labels = labels;
	}
}
