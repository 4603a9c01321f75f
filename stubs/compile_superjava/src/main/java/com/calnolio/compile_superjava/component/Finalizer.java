// Part of the stand-in for the SuperJava framework: runs once at the end of an execution round, after the enhancers.
package com.calnolio.compile_superjava.component;

import org.jetbrains.annotations.NotNull;

public interface Finalizer extends ExecutionUnit {
	void finalizeExecutionRound(@NotNull FinalizeContext context);
}
