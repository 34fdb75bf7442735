package com.bravivex.utilities.eventbus;

import com.google.common.collect.ForwardingMap;
import com.google.common.eventbus.EventBus;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map over a delegate map that posts a {@link MapChangeEvent} on an event bus after each change.
 * put, putAll, remove and clear go straight to the delegate's own methods. Removals through the
 * key set, the values and the entry set, and their iterators, are posted too.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MapChangePublisher<K, V> extends ForwardingMap<K, V> {

    /** The map that holds the entries. */
    protected Map<K, V> delegate_;
    /** The bus the events are posted on. */
    protected EventBus eventBus_;

    /**
     * @param delegate the map that holds the entries
     * @param bus the bus the events are posted on
     */
    public MapChangePublisher(Map<K, V> delegate, EventBus bus) {
        delegate_ = delegate;
        eventBus_ = bus;
    }

    @Override
    protected Map<K, V> delegate() {
        return delegate_;
    }

    /**
     * Posts one change. Subclasses may override this to add a subject qualifier.
     *
     * @param eventType the kind of change
     * @param value the value put or removed, or a map of the values for putAll and clear
     */
    protected void post(MapChangeEvent.EventType eventType, Object value) {
        eventBus_.post(new MapChangeEvent(eventType, value, null));
    }

    @Override
    public V put(K key, V value) {
        V old = delegate_.put(key, value);
        post(MapChangeEvent.EventType.PUT, value);
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        delegate_.putAll(map);
        post(MapChangeEvent.EventType.PUT, map);
    }

    @Override
    public V remove(Object key) {
        if (!delegate_.containsKey(key)) {
            return null;
        }
        V old = delegate_.remove(key);
        post(MapChangeEvent.EventType.REMOVE, old);
        return old;
    }

    @Override
    public void clear() {
        if (!delegate_.isEmpty()) {
            Map<K, V> removed = new LinkedHashMap<K, V>(delegate_);
            delegate_.clear();
            post(MapChangeEvent.EventType.CLEAR, removed);
        }
    }

    @Override
    public Set<K> keySet() {
        return new StandardKeySet();
    }

    @Override
    public java.util.Collection<V> values() {
        return new StandardValues();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new StandardEntrySet() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                final Iterator<Entry<K, V>> it = delegate_.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    private V last_;

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Entry<K, V> next() {
                        Entry<K, V> e = it.next();
                        last_ = e.getValue();
                        return e;
                    }

                    @Override
                    public void remove() {
                        it.remove();
                        post(MapChangeEvent.EventType.REMOVE, last_);
                    }
                };
            }
        };
    }
}
