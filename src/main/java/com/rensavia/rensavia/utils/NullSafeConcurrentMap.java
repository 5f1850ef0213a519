/*
 * ConcurrentHashMap variant whose lookups, writes and removals accept null keys or values without
 * throwing. ConcurrentHashMap rejects nulls with a NullPointerException, so each override checks
 * first and returns false or null instead. Methods not overridden here keep ConcurrentHashMap's
 * behaviour.
 */
package com.rensavia.rensavia.utils;

import java.util.concurrent.ConcurrentHashMap;

public class NullSafeConcurrentMap<K, V> extends ConcurrentHashMap<K, V> {

	private boolean isNull(Object obj) {
		return obj == null;
	}

	@Override
	public boolean containsKey(Object key) {
		if (isNull(key)) {
			return false;
		}
		return super.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		if (isNull(value)) {
			return false;
		}
		return super.containsValue(value);
	}

	@Override
	public V get(Object key) {
		if (isNull(key)) {
			return null;
		}
		return super.get(key);
	}

	@Override
	public V put(K key, V value) {
		// A null key or value stores nothing and returns null, and a caller cannot tell that apart
		// from a put that had no previous mapping.
		if (isNull(key)) {
			return null;
		}

		if (isNull(value)) {
			return null;
		}
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		if (isNull(key)) {
			return null;
		}
		return super.remove(key);
	}

	@Override
	public boolean remove(Object key, Object value) {
		if (isNull(key)) {
			return false;
		}

		if (isNull(value)) {
			return false;
		}

		return super.remove(key, value);
	}

	@Override
	public V replace(K key, V value) {
		if (isNull(key)) {
			return null;
		}

		if (isNull(value)) {
			return null;
		}

		return super.replace(key, value);
	}
}
