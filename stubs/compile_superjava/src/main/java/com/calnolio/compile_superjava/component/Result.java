// Part of the stand-in for the SuperJava framework: an immutable value-or-errors result (empty = no value, no errors).
package com.calnolio.compile_superjava.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Result<T> {
	private static final Result<?> EMPTY = new Result<>(null, Set.of());
	private final @Nullable T value;
	private final @NotNull Set<Diagnostic> errors;

	private Result(@Nullable T value, @NotNull Set<Diagnostic> errors) {
		this.value = value;
		this.errors = errors;
	}

	public static <T> @NotNull Result<T> of(@NotNull T value) {
		return new Result<>(value, Set.of());
	}

	public static <T> @NotNull Result<T> error(@NotNull Diagnostic error) {
		return new Result<>(null, Set.of(error));
	}

	public static <T> @NotNull Result<T> error(@NotNull Collection<? extends Diagnostic> errors) {
		return new Result<>(null, Set.copyOf(errors));
	}

	@SuppressWarnings("unchecked")
	public static <T> @NotNull Result<T> empty() {
		return (Result<T>) EMPTY;
	}

	/** All values in order when no element has errors, else all the errors. */
	public static <T> @NotNull Collector<Result<T>, ?, Result<List<T>>> collector() {
		return Collector.<Result<T>, List<Result<T>>, Result<List<T>>>of(ArrayList::new, List::add, (a, b) -> {
			a.addAll(b);
			return a;
		}, results -> {
			Set<Diagnostic> errors = new LinkedHashSet<>();
			List<T> values = new ArrayList<>();
			for (Result<T> r : results) {
				errors.addAll(r.errors);
				if (r.value != null)
					values.add(r.value);
			}
			return errors.isEmpty() ? of(values) : error(errors);
		});
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/** True when there is no value. */
	public boolean isEmpty() {
		return value == null;
	}

	public @NotNull T forceGetValue() {
		if (value == null)
			throw new NoSuchElementException("The result has no value" + (hasErrors() ? ": " + errors : "."));
		return value;
	}

	/** The value; if there are errors, raises all on the context and throws the last one's exception. */
	public @NotNull T forceGetValueRaiseErrors(@NotNull ClassFileToValidate context) throws FatalErrorException {
		if (hasErrors()) {
			List<Diagnostic> list = new ArrayList<>(errors);
			for (int i = 0; i < list.size() - 1; i++)
				context.raiseDiagnostic(list.get(i));
			throw context.raiseFatalErrorDiagnostic(list.get(list.size() - 1));
		}
		return forceGetValue();
	}

	public @NotNull Set<Diagnostic> getErrors() {
		return errors;
	}

	public <R> @NotNull Result<R> map(@NotNull Function<? super T, ? extends R> mapper) {
		return value == null ? new Result<>(null, errors) : new Result<>(mapper.apply(value), errors);
	}

	public <R> @NotNull Result<R> flatMap(@NotNull Function<? super T, Result<R>> mapper) {
		return hasErrors() || value == null ? new Result<>(null, errors) : mapper.apply(value);
	}

	/** Adds the diagnostics the validator returns as errors. */
	public @NotNull Result<T> validate(@NotNull Function<Result<T>, Set<Diagnostic>> validator) {
		Set<Diagnostic> more = validator.apply(this);
		if (more.isEmpty())
			return this;
		Set<Diagnostic> all = new LinkedHashSet<>(errors);
		all.addAll(more);
		return new Result<>(value, all);
	}

	public @NotNull Result<T> onValue(@NotNull Consumer<? super T> consumer) {
		if (value != null)
			consumer.accept(value);
		return this;
	}

	public @NotNull Result<T> onErrors(@NotNull Consumer<? super Set<Diagnostic>> consumer) {
		if (hasErrors())
			consumer.accept(errors);
		return this;
	}
}
