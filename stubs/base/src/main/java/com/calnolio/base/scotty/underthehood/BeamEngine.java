// Part of the runtime stand-in: the engine behind Beam and BeamInfo.validate, with the registry of the agents' defs.
package com.calnolio.base.scotty.underthehood;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.Beamable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bytes are a sequence of values, each a tag byte and its data: NULL; BOOLEAN, BYTE, INT, LONG, DOUBLE as in
 * DataOutput; STRING as int length and UTF-8; OBJECT as the packed BeamId and then the content its def writes (the
 * fields for a class, the ordinal as INT for an enum, the value for a particle). The defs come from the ScottysAgents
 * visible to the class loader of the class at hand, each loader looked at once.
 */
public final class BeamEngine {
	static final int NULL = 0, BOOLEAN = 1, BYTE = 2, INT = 3, LONG = 4, DOUBLE = 5, STRING = 6, OBJECT = 7;
	private static final String[] TAG_NAMES = {"null", "boolean", "byte", "int", "long", "double", "String", "object"};
	private static final Map<ClassLoader, Map<Long, ScottysAgent>> AGENTS = new ConcurrentHashMap<>();
	private static final Map<ClassLoader, Map<Long, BeamableDef<?>>> DEFS = new ConcurrentHashMap<>();

	private BeamEngine() {
	}

	public static @NotNull byte[] write(@NotNull Beamable beamable) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new BeamOutput(new DataOutputStream(bytes), beamable.getClass().getClassLoader(), null, "").writeBeamable(beamable);
		return bytes.toByteArray();
	}

	public static @NotNull <T extends Beamable> T read(@NotNull byte[] bytes, @NotNull Class<T> type) throws IOException {
		return new BeamInput(bytes, type.getClassLoader()).readBeamable(type);
	}

	/**
	 * Checks that every beamed field of beamable (the type with this id) that is not @Nullable holds a value, by running
	 * its $write without output; throws IllegalStateException if not. Does nothing for a type no agent registers.
	 */
	public static void validate(@NotNull Beamable beamable, @NotNull BeamId id) {
		ClassLoader loader = beamable.getClass().getClassLoader();
		BeamableDef<?> def = find(pack(id), loader);
		try {
			if (def != null) {
				def.write(beamable, new BeamOutput(null, loader, null, def.name), null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static long pack(@NotNull BeamId id) {
		return (long) id.vendorId() << 32 | id.classId();
	}

	static @NotNull String tagName(int tag) {
		return tag < 0 ? "end of data" : tag < TAG_NAMES.length ? TAG_NAMES[tag] : "tag " + tag;
	}

	static @NotNull BeamableDef<?> def(long id, @NotNull ClassLoader loader) throws IOException {
		BeamableDef<?> def = find(id, loader);
		if (def == null) {
			int[] split = ScottysAgent.splitBeamId(id);
			throw new IOException("No ScottysAgent registers the " + new BeamId(split[0], split[1]) + ".");
		}
		return def;
	}

	/** Not computeIfAbsent: load initializes the beamable class, whose constructors may validate and so come back here. */
	static @Nullable BeamableDef<?> find(long id, @NotNull ClassLoader loader) {
		Map<Long, BeamableDef<?>> defs = DEFS.computeIfAbsent(loader, l -> new ConcurrentHashMap<>());
		BeamableDef<?> def = defs.get(id);
		if (def == null) {
			ScottysAgent agent = AGENTS.computeIfAbsent(loader, BeamEngine::agents).get(id);
			if (agent == null || (def = agent.load(id)) == null) {
				return null;
			}
			defs.putIfAbsent(id, def);
		}
		return def;
	}

	private static @NotNull Map<Long, ScottysAgent> agents(@NotNull ClassLoader loader) {
		Map<Long, ScottysAgent> agents = new HashMap<>();
		for (ScottysAgent agent : ServiceLoader.load(ScottysAgent.class, loader)) {
			for (long id : agent.getManagedBeamIds()) {
				agents.put(id, agent);
			}
		}
		return agents;
	}
}
