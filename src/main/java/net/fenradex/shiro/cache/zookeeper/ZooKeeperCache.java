/*
 * Stores a Shiro cache in ZooKeeper, one persistent znode per key under
 * "/FENRADEX_SHIRO/<projectSign>/<name>", with values kept as Java-serialized bytes. Every public
 * operation borrows a ZooKeeper connection from the shared pool and gives it back in a finally
 * block, so connections are held for one call only. put builds the base path one level at a time
 * the first time it is missing, then creates or overwrites the key node. keys, size, clear and
 * values all start from the child list of the base path, so each of them makes at least one round
 * trip per call.
 */
package net.fenradex.shiro.cache.zookeeper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fenradex.zookeeper.ZookeeperPoolManager;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperCache<K,V> implements Cache<K,V> {

    /**
     * Holds the znode path prefix for this cache; every key path is BASE_PATH + "/" + key, built
     * from the key's string form.
     */
    public static final Logger log = LoggerFactory.getLogger(ZooKeeperCache.class);
    /**
     * 项目标记
     */
    private final String projectSign;
    /**
     * 缓存名称
     */
    private final String name;
    /**
     * zookeeper中的根目录
     */
    private final String BASE_PATH;
    /**
     * zookeeper 连接池管理
     */
    private ZookeeperPoolManager pool;

    /**
     *
     * @param projectSign 项目标记
     * @param name 缓存名称
     */
    public ZooKeeperCache(String projectSign,String name){
        log.debug("Instantiate ZooKeeperCache: {}", name);
        // Only the name is checked; a null projectSign is concatenated as the text "null" into
        // BASE_PATH.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("ZooKeeperCache argument name cannot be null.");
        }
        this.projectSign=projectSign;
        this.name = name;
        // Only the pool manager is looked up here; no ZooKeeper call is made until an operation
        // runs.
        pool= ZookeeperPoolManager.getInstance();
        // With projectSign "crm" and name "sessions" this gives "/FENRADEX_SHIRO/crm/sessions".
        BASE_PATH = "/FENRADEX_SHIRO/" + this.projectSign + "/" + this.name;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.shiro.cache.Cache#get(java.lang.Object)
     */
    @Override
    public V get(K key) throws CacheException {
        log.trace("Called: get({})", key);
        ZooKeeper zookeeper = null;
        try {
            zookeeper = getZookeeper();
            if (checkExists(key,zookeeper)) {
                byte[] result = zookeeper.getData(BASE_PATH + "/" + key, false, null);
                log.debug("Found: key-->{}", key);
                return SerializationUtils.deserialize(result);
            } else {
                log.debug("Didn't found PATH: {}", BASE_PATH + "/" + key);
                return null;
            }
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException e) {
            throw new CacheException("KeeperException", e);
        } catch (InterruptedException e) {
            throw new CacheException("InterruptedException", e);
        } catch (Exception e) {
            throw new CacheException(e);
        } finally {
            releaseZookeeper(zookeeper);
        }
    }

    @Override
    public V put(K key, V value) throws CacheException {
        log.info("Called: put({},{})", key, value);
        ZooKeeper zookeeper = null;
        try {
            zookeeper = getZookeeper();
            if (!checkBaseDirExists(zookeeper)) {
                log.debug("Didn't found BASE_PATH ({}) creating it.", BASE_PATH);
                createBaseDir(zookeeper);
            }
            if (!checkExists(key, zookeeper)) {
                log.debug("Didn't found SESSION_PATH ({}) creating it with {}", BASE_PATH + "/" + key, value);
                try {
                    // ZooKeeper only creates a node whose parent exists, which is why the base
                    // path is ensured first. The value must implement Serializable, or the cast
                    // fails and the error surfaces as a CacheException.
                    zookeeper.create(BASE_PATH + "/" + key, SerializationUtils.serialize((Serializable) value), ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    zookeeper.setData(BASE_PATH + "/" + key, SerializationUtils.serialize((Serializable) value), -1);
                }
            } else {
                log.debug("Found SESSION_PATH ({}) updating it with {}.", BASE_PATH + "/" + key, value);
                // Version -1 tells ZooKeeper to skip the version check, so the last writer wins.
                zookeeper.setData(BASE_PATH + "/" + key, SerializationUtils.serialize((Serializable) value), -1);
            }
        } catch (KeeperException e) {
            throw new CacheException("KeeperException", e);
        } catch (InterruptedException e) {
            throw new CacheException("InterruptedException", e);
        } catch (Exception e) {
            throw new CacheException(e);
        } finally {
            releaseZookeeper(zookeeper);
        }
        // The Cache contract allows returning the previous value, but this method never reads it
        // and always returns null.
        return null;
    }

    @Override
    public V remove(K key) throws CacheException {
        log.info("Called: remove({})", key);
        ZooKeeper zookeeper = null;
        try {
            zookeeper = getZookeeper();
            if (checkExists(key,zookeeper)) {
                // The old value is read before the delete so it can be returned to the caller.
                V previous = SerializationUtils.deserialize(zookeeper.getData(BASE_PATH + "/" + key, false, null));
                zookeeper.delete(BASE_PATH + "/" + key, -1);
                return previous;
            }
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException e) {
            throw new CacheException("KeeperException", e);
        } catch (InterruptedException e) {
            throw new CacheException("InterruptedException", e);
        } catch (Exception e) {
            throw new CacheException(e);
        } finally {
            releaseZookeeper(zookeeper);
        }
        return null;
    }

    @Override
    public void clear() throws CacheException {
        log.trace("Called: clear()");
        // Each remove borrows its own connection, so one clear costs one listing plus two or three
        // requests per key, and keys added meanwhile are not removed.
        for (K key : keys()) {
            remove(key);
        }
    }

    @Override
    public int size() {
        log.trace("Called: size()");
        // Counts by listing all child nodes, so the cost grows with the number of keys.
        return keys().size();
    }

    @Override
    public Set<K> keys() {
        log.trace("Called: keys()");
        ZooKeeper zookeeper = null;
        try {
            zookeeper = getZookeeper();
            if (!checkBaseDirExists(zookeeper)) {
                // A cache that was never written to has no base node yet, which counts as empty
                // rather than an error.
                return new HashSet<K>();
            }
            // The set holds the child node names, which are the string forms of the keys used in
            // put.
            return new HashSet<K>((List<K>) zookeeper.getChildren(BASE_PATH, false));
        } catch (KeeperException e) {
            throw new CacheException("KeeperException", e);
        } catch (InterruptedException e) {
            throw new CacheException("InterruptedException", e);
        } catch (Exception e) {
            throw new CacheException(e);
        } finally {
            releaseZookeeper(zookeeper);
        }
    }

    @Override
    public Collection<V> values() {
        log.trace("Called: values()");
        List<V> values = new ArrayList<V>();
        for (K key : keys()) {
            V value = get(key);
            // Nodes deleted between the listing and the read come back as null and are skipped, so
            // the result can be shorter than keys().
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    private ZooKeeper getZookeeper() throws Exception {
        ZooKeeper zookeeper = pool.borrowObject();
        if (zookeeper == null) {
            log.error("从连接池中获取连接时，发生错误");
            // Thrown as a checked Exception; each public caller wraps it in a CacheException.
            throw new Exception("从连接池中获取ZooKeeper连接时，发生错误");
        }
        return zookeeper;
    }

    private void releaseZookeeper(ZooKeeper zookeeper) {
        // Null here means borrowing failed, so there is nothing to return to the pool.
        if (zookeeper != null) {
            pool.returnObject(zookeeper);
        }
    }

    /**
     * 检查key对应的path 路径是否存在  存在返回true  不存在返回false
     * @param key
     * @param zookeeper
     * @return
     */
    private boolean checkExists(K key, ZooKeeper zookeeper)
    {
        try {
            return zookeeper.exists(BASE_PATH + "/" + key,false)!=null;
        }catch (KeeperException e) {
            throw new CacheException("KeeperException: " + e.getMessage(), e);
        }catch (InterruptedException e) {
            throw new CacheException("InterruptedException: " + e.getMessage(), e);
        }catch (Exception e){
            throw new CacheException(e);
        }
    }

    /**
     * 判断根目录是否存在
     * @param zookeeper
     * @return
     */
    private boolean checkBaseDirExists(ZooKeeper zookeeper){
        try {
            return  zookeeper.exists(BASE_PATH,false)!=null;
        }catch (KeeperException e) {
            throw new CacheException("KeeperException: " + e.getMessage(), e);
        }catch (InterruptedException e) {
            throw new CacheException("InterruptedException: " + e.getMessage(), e);
        }catch (Exception e){
            throw new CacheException(e);
        }
    }

    /**
     * 判断指定节点是否存在
     */
    private boolean checkNodeExists(String nodePath,ZooKeeper zookeeper){
        try {
            return  zookeeper.exists(nodePath,false)!=null;
        }catch (KeeperException e) {
            throw new CacheException("KeeperException: " + e.getMessage(), e);
        }catch (InterruptedException e) {
            throw new CacheException("InterruptedException: " + e.getMessage(), e);
        }catch (Exception e){
            throw new CacheException(e);
        }
    }

    /**
     * 创建根目录
     * @param zookeeper
     * @throws KeeperException
     * @throws InterruptedException
     */
    private void createBaseDir(ZooKeeper zookeeper) throws KeeperException, InterruptedException {
        StringBuffer tempPath = new StringBuffer();
        // The leading slash is cut so the split yields only the path segments, e.g.
        // "/FENRADEX_SHIRO/crm/sessions" gives "FENRADEX_SHIRO", "crm", "sessions", which build
        // "/FENRADEX_SHIRO", then "/FENRADEX_SHIRO/crm", then the full path.
        for (String nodeName : StringUtils.split(BASE_PATH.substring(1), "/")) {
            tempPath.append("/").append(nodeName);
            if (!checkNodeExists(tempPath.toString(),zookeeper)){
                try {
                    // Intermediate nodes carry no data; only key nodes hold values.
                    zookeeper.create(tempPath.toString(), null, ZooDefs.Ids.CREATOR_ALL_ACL, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // 已被其他请求创建
                }
            }
        }
    }

}
