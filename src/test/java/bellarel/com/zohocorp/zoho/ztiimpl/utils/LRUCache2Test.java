/*
 * Checks LRUCache2 with a bound of 2. After a and b are put, the get of a makes a more recent than
 * b, so putting c evicts b.
 */
package bellarel.com.zohocorp.zoho.ztiimpl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LRUCache2Test {

    @Test
    public void keepsItsBoundAndDropsTheLeastRecentlyUsedEntry() {
        LRUCache2<String, Integer> cache = new LRUCache2<>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);

        assertEquals(2, cache.size());
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("a"));
        assertTrue(cache.containsKey("c"));
    }
}
