/*
 * Keeps a map from non-blank string keys to SharedRaidState objects inside server saved data named
 * lootrun_shared_raids. get fetches or creates the stored instance through the storage call. load
 * rebuilds the map from a Raids list of Key/State compounds, and m_7176_ writes the same shape
 * back. Methods that change the map call m_77762_. touch lets callers do the same after editing a
 * returned state in place.
 */
package com.mivinor.lootrun;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class RaidSharedStateSavedData extends SavedData {
	private static final String DATA_NAME = "lootrun_shared_raids";
	private static final String RAIDS_TAG = "Raids";
	private static final String KEY_TAG = "Key";
	private static final String STATE_TAG = "State";

	private final Map<String, SharedRaidState> raids = new HashMap<>();

	static RaidSharedStateSavedData get(MinecraftServer server) {
		// Without a server or level, a fresh detached instance is returned, and changes to it are
		// not kept in storage.
		if (server == null || server.m_129783_() == null) {
			return new RaidSharedStateSavedData();
		}
		return server.m_129783_().m_8895_().m_164861_(RaidSharedStateSavedData::load, RaidSharedStateSavedData::new,
				DATA_NAME);
	}

	private static RaidSharedStateSavedData load(CompoundTag tag) {
		RaidSharedStateSavedData data = new RaidSharedStateSavedData();
		// 10 is the NBT compound tag type, so only compound entries are read. Entries with a blank
		// Key or no compound State are dropped.
		ListTag entries = tag.m_128437_(RAIDS_TAG, 10);
		for (Tag entryTag : entries) {
			if (!(entryTag instanceof CompoundTag entry)) {
				continue;
			}
			String key = entry.m_128461_(KEY_TAG);
			if (!key.isBlank() && entry.m_128425_(STATE_TAG, 10)) {
				data.raids.put(key, SharedRaidState.load(entry.m_128469_(STATE_TAG)));
			}
		}
		return data;
	}

	/**
	 * With create false, an unknown key returns null and nothing changes. With create true, a
	 * missing key gets a new state and the data is marked.
	 */
	SharedRaidState state(String key, boolean create) {
		if (key == null || key.isBlank()) {
			return null;
		}
		if (!create) {
			return raids.get(key);
		}
		SharedRaidState state = raids.get(key);
		if (state == null) {
			state = new SharedRaidState();
			raids.put(key, state);
			m_77762_();
		}
		return state;
	}

	void remove(String key) {
		if (key == null || key.isBlank()) {
			return;
		}
		if (raids.remove(key) != null) {
			m_77762_();
		}
	}

	void removeIf(Predicate<String> predicate) {
		if (predicate == null) {
			return;
		}
		if (raids.keySet().removeIf(predicate)) {
			m_77762_();
		}
	}

	/**
	 * This empties the map without calling m_77762_, unlike remove and removeIf.
	 */
	void clearRuntimeView() {
		raids.clear();
	}

	void touch() {
		m_77762_();
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag entries = new ListTag();
		for (Map.Entry<String, SharedRaidState> entry : raids.entrySet()) {
			// Blank keys and null states are skipped, so they never reach the saved list.
			if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
				continue;
			}
			CompoundTag value = new CompoundTag();
			value.m_128359_(KEY_TAG, entry.getKey());
			value.m_128365_(STATE_TAG, entry.getValue().save());
			entries.add(value);
		}
		tag.m_128365_(RAIDS_TAG, entries);
		return tag;
	}
}
