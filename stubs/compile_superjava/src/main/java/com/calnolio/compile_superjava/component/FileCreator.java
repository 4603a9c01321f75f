// Part of the stand-in for the SuperJava framework: creates classes and resources in the directory.
package com.calnolio.compile_superjava.component;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Supplier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileCreator {
	/** A modifier of a new, empty class (superName null: java/lang/Object), written with writeClassFile. */
	@NotNull ClassModifier createClass(int version, @NotNull String internalName, int access, @Nullable String signature,
			@Nullable String superName, @Nullable String[] interfaces);

	/** Writes a class file into the directory; moduleName is the module it belongs to (null: unnamed). */
	void writeClassFile(@NotNull byte[] bytes, boolean overwrite, @Nullable String moduleName);

	/** Writes a resource at the path relative to the directory. */
	void writeResource(@NotNull Path relativePath, @NotNull Supplier<? extends InputStream> data, boolean overwrite);
}
