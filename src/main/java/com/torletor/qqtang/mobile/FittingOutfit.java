/*
 * Keeps the items one role wears, per slot, apart from a map of trial overrides. Trial entries are
 * dropped when the role changes or when they match what is worn. items merges the two maps in
 * slot-name order.
 */
package com.torletor.qqtang.mobile;

import java.util.Map;
import java.util.TreeMap;

/** Keeps the equipped outfit apart from a local trial preview. */
final class FittingOutfit {
	private final TreeMap<String,Integer> equipped=new TreeMap<>();
	private final TreeMap<String,Integer> trial=new TreeMap<>();
	private int role;

	void read(int actor,Map<String,Integer> worn) {
		// Trial choices belong to one role, so reading another actor discards them.
		if (role!=actor) trial.clear();
		role=actor; equipped.clear(); equipped.putAll(worn);
		// A trial item now worn for real is no longer an override.
		trial.entrySet().removeIf(item->item.getValue().equals(equipped.get(item.getKey())));
	}

	void toggle(String slot,int item) {
		if (role==0||slot.isEmpty()||item<=0) return;
		// Picking the item already on trial, or the one already worn, removes the override. Any
		// other item replaces the slot's trial entry.
		if (tried(slot,item)||Integer.valueOf(item).equals(equipped.get(slot))) trial.remove(slot); else trial.put(slot,item);
	}

	boolean tried(String slot,int item) { return Integer.valueOf(item).equals(trial.get(slot)); }
	boolean changed(String slot) { return trial.containsKey(slot); }
	void clear() { trial.clear(); }
	int count() { return trial.size(); }
	int role() { return role; }

	int[] items(boolean original) {
		TreeMap<String,Integer> displayed=new TreeMap<>(equipped);
		if (!original) displayed.putAll(trial);
		int[] items=new int[displayed.size()];
		int index=0;
		for (int item:displayed.values()) items[index++]=item;
		return items;
	}
}
