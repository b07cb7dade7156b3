package RalviVio;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map that keeps at most its size of entries, dropping the least recently used.
 */
public class CacheMap<K, V> {
  private static final int SIZE = 1000;
  private final Map<K, V> entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      return size() > SIZE;
    }
  };

  public synchronized boolean containsKey(K key) {
    return entries.containsKey(key);
  }

  public synchronized V get(K key) {
    return entries.get(key);
  }

  public synchronized void put(K key, V value) {
    entries.put(key, value);
  }
}
