/*
 * Hands out Shiro caches backed by ZooKeeperCache, creating one per name on first request and
 * returning that same instance afterwards. All caches share the manager's projectSign, so two
 * managers with the same sign read and write the same ZooKeeper nodes. init and destroy only log;
 * nothing is cleared on shutdown, and the stored nodes are persistent.
 */
package net.fenradex.shiro.cache.zookeeper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.util.Destroyable;
import org.apache.shiro.util.Initializable;
import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperCacheManager implements CacheManager, Initializable, Destroyable {

    private static final Logger log = LoggerFactory.getLogger(ZooKeeperCacheManager.class);
    /**
     * 使用zookeeper做缓存时，zookeeper根目录的划分时，需要的标记
     */
    private String projectSign;
    /**
     * 存放缓存
     */
    private final ConcurrentMap<String, Cache> caches;

    public ZooKeeperCacheManager(String projectSign){
        this.projectSign=projectSign;
        caches = new ConcurrentHashMap<String, Cache>();
    }

    /**
     * 初始化
     * @throws CacheException
     */
    public final void init() throws CacheException {
        log.info("ZooKeeperCacheManager["+projectSign+"] init ...");
    }

    /**
     * 销毁方法
     * @throws Exception
     */
    public void destroy() throws Exception {
        log.warn("ZooKeeperCacheManager["+projectSign+"] is shutting down ...");
    }

    /**
     * 根据缓存名称获取一个缓存
     * @param name
     * @param <K>
     * @param <V>
     * @return
     * @throws CacheException
     */
    public <K, V> Cache<K, V> getCache(String name) throws CacheException {
        log.info("ZooKeeperCacheManager["+projectSign+"]  getCache  name " +name);
        // hasText rejects null, empty and whitespace-only names.
        if (!StringUtils.hasText(name)) {
            throw new IllegalArgumentException("Cache name cannot be null or empty.");
        }
        Cache<K, V> cache = caches.get(name);
        if (cache == null) {
            cache = createCache(name);
            // Two threads may both miss and build a cache; putIfAbsent keeps the first one stored
            // and the loser adopts it, so every caller of a name gets one instance. The discarded
            // instance did no ZooKeeper work.
            Cache<K, V> existing = caches.putIfAbsent(name, cache);
            if (existing != null) {
                cache = existing;
            }
        }
        return cache;
    }

    /**
     * 创建缓存
     * @param name
     * @param <K>
     * @param <V>
     * @return
     * @throws CacheException
     */
    private <K, V> Cache<K, V> createCache(String name) throws CacheException {
        log.info("Acquiring ZooKeeperCache instance named [" + name + "]");
        return new ZooKeeperCache<K, V>(projectSign,name);
    }
}
