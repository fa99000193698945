/*
 * Wraps android.util.LruCache around ValueNode entries and routes its size accounting to the
 * subclass's sizeOf. As a result, maxSize and size are measured in whatever unit sizeOf returns.
 */
package cn.sytarex.service.cache;

import android.util.LruCache;

/**
 * 按大小限制的 LRU 对象缓存。值包在 ValueNode 中，子类可以在节点上附加信息；sizeOf 给出每个节点的大小
 */
public abstract class ObjectCache<K, V> {

	public static class ValueNode<V> {
		public V mValue;

		public void setValue(V value) {
			mValue = value;
		}
	}

	private final LruCache<K, ValueNode<V>> mCache;

	public ObjectCache(int maxSize) {
		mCache = new LruCache<K, ValueNode<V>>(maxSize) {
			@Override
			protected int sizeOf(K key, ValueNode<V> node) {
				return ObjectCache.this.sizeOf(key, node);
			}
		};
	}

	/** 为值创建节点 */
	protected abstract ValueNode<V> getNode(V value);

	protected abstract int sizeOf(K key, ValueNode<V> node);

	public ValueNode<V> getEntry(K key) {
		// A hit also marks the entry as most recently used; a miss returns null.
		return mCache.get(key);
	}

	public void putEntry(K key, ValueNode<V> node) {
		// Inserting may evict least recently used entries until the total fits within maxSize.
		mCache.put(key, node);
	}

	public int size() {
		return mCache.size();
	}

	public int maxSize() {
		return mCache.maxSize();
	}

	public void trimToSize(int maxSize) {
		mCache.trimToSize(maxSize);
	}

	public void cleanAll() {
		mCache.evictAll();
	}
}
