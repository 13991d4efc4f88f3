package bellarel.com.zohocorp.zoho.ztiimpl.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map bounded to the given size: when a put would pass it, the least recently used entry is
 * dropped. A get counts as a use, as a put does.
 */
public class LRUCache2<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    public LRUCache2(int maxSize) {
        // The true flag orders entries by access rather than insertion, so a get moves an entry to
        // the newest end.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
