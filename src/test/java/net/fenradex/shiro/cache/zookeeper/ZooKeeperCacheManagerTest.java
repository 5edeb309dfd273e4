/*
 * Integration test that starts an in-process ZooKeeper server for the class and runs a
 * ZooKeeperCacheManager cache through put, overwrite, get, remove, clear, size, keys and values.
 * It also checks that a client without credentials cannot read cached nodes, that a stopped server
 * surfaces as a CacheException, and that an empty cache name is rejected.
 */
package net.fenradex.shiro.cache.zookeeper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZooKeeperCacheManagerTest {

    private static ServerCnxnFactory server;

    /**
     * Each test instance gets its own manager, and all of them share the one static server.
     */
    private final ZooKeeperCacheManager manager = new ZooKeeperCacheManager("test");

    /**
     * 在 zookeeper.properties 指定的地址启动 ZooKeeper
     */
    @BeforeClass
    public static void startZooKeeper() throws Exception {
        File dir = Files.createTempDirectory("zookeeper").toFile();
        // Port 2181 has to match the address in zookeeper.properties, and 60 caps the number of
        // client connections.
        server = ServerCnxnFactory.createFactory(2181, 60);
        // One temp directory holds both snapshots and logs, and 2000 ms is the server tick.
        server.startup(new ZooKeeperServer(dir, dir, 2000));
    }

    @AfterClass
    public static void stopZooKeeper() {
        server.shutdown();
    }

    @Test
    public void cachesValuesInZooKeeper() throws Exception {
        Cache<String, String> cache = manager.getCache("sessions");
        // Asking for the same name again must return the very same cache instance.
        assertSame(cache, manager.getCache("sessions"));
        assertEquals(0, cache.size());
        cache.put("a", "1");
        cache.put("b", "2");
        // Overwriting a key replaces its value without adding an entry, as the later size of 2
        // confirms.
        cache.put("a", "3");
        assertEquals("3", cache.get("a"));
        ZooKeeper anonymous = new ZooKeeper("127.0.0.1:2181", 2000, event -> { });
        try {
            // An existing node read without digest credentials must fail with NoAuthException, and
            // the path shows that entries sit under the manager name and then the cache name.
            anonymous.getData("/FENRADEX_SHIRO/test/sessions/a", false, null);
            fail();
        } catch (KeeperException.NoAuthException expected) {
        } finally {
            anonymous.close();
        }
        assertEquals("2", cache.get("b"));
        assertEquals(2, cache.size());
        assertEquals(new HashSet<>(asList("a", "b")), cache.keys());
        // Values are compared as a set because their order is not fixed.
        assertEquals(new HashSet<>(asList("3", "2")), new HashSet<>(cache.values()));
        cache.remove("b");
        assertNull(cache.get("b"));
        assertNull(cache.get("missing"));
        cache.clear();
        assertEquals(0, cache.size());
        assertNull(cache.get("a"));

        // This has to come last, because every cache access after the shutdown must fail.
        server.shutdown();
        try {
            cache.get("a");
            fail();
        } catch (CacheException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsEmptyCacheName() {
        manager.getCache("");
    }
}
