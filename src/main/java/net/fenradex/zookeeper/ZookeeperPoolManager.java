/*
 * Process-wide pool of connected ZooKeeper clients, configured once from the classpath resource
 * zookeeper.properties when the class is initialized. Callers take the single instance, borrow a
 * client, use it and give it back with returnObject. The nested factory opens each client, adds
 * digest credentials and waits for the session to connect, and it closes clients the pool
 * discards. Because the pool validates on borrow, a client whose session is no longer connected is
 * destroyed and not handed out.
 */
package net.fenradex.zookeeper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper 连接池管理（单例），连接配置读取 classpath 下的 zookeeper.properties
 */
public class ZookeeperPoolManager {

    private static final Logger log = LoggerFactory.getLogger(ZookeeperPoolManager.class);

    /**
     * Built eagerly during class initialization, so a bad configuration shows up as an
     * initialization error on first use of the class.
     */
    private static final ZookeeperPoolManager INSTANCE = new ZookeeperPoolManager();

    private final GenericObjectPool<ZooKeeper> pool;

    private ZookeeperPoolManager() {
        Properties props = new Properties();
        try (InputStream in = ZookeeperPoolManager.class.getResourceAsStream("/zookeeper.properties")) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("读取 zookeeper.properties 失败", e);
        }
        String connectString = props.getProperty("zookeeper.connectString");
        // A missing or non-numeric timeout makes parseInt throw, which also aborts initialization.
        int sessionTimeout = Integer.parseInt(props.getProperty("zookeeper.sessionTimeout"));
        String auth = props.getProperty("zookeeper.auth");
        pool = new GenericObjectPool<>(new ZooKeeperFactory(connectString, sessionTimeout, auth));
        // Each borrow first calls validateObject, trading a cheap state check for never handing
        // out a disconnected client.
        pool.setTestOnBorrow(true);
    }

    public static ZookeeperPoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * 从连接池中获取一个已连接的 ZooKeeper 客户端
     */
    public ZooKeeper borrowObject() throws Exception {
        // Under the pool's default limits at most eight clients exist at once, and a further
        // borrow waits until one is returned.
        return pool.borrowObject();
    }

    /**
     * 归还连接
     */
    public void returnObject(ZooKeeper zookeeper) {
        // Returning without closing keeps the session open for the next borrower.
        pool.returnObject(zookeeper);
    }

    /**
     * 创建、校验、关闭 ZooKeeper 连接
     */
    private static class ZooKeeperFactory extends BasePooledObjectFactory<ZooKeeper> {

        private final String connectString;

        private final int sessionTimeout;

        /**
         * digest 认证 user:password，缓存节点只对该用户开放
         */
        private final String auth;

        ZooKeeperFactory(String connectString, int sessionTimeout, String auth) {
            this.connectString = connectString;
            this.sessionTimeout = sessionTimeout;
            this.auth = auth;
        }

        @Override
        public ZooKeeper create() throws Exception {
            // The watcher runs on the client's event thread, and the latch lets create block until
            // the first SyncConnected event arrives.
            CountDownLatch connected = new CountDownLatch(1);
            ZooKeeper zookeeper = new ZooKeeper(connectString, sessionTimeout, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            // Credentials are added right after construction, before the client reaches any
            // caller.
            zookeeper.addAuthInfo("digest", auth.getBytes(StandardCharsets.UTF_8));
            // The connect wait reuses sessionTimeout as milliseconds, so a value of 5000 gives up
            // after five seconds. The half-open client is then closed so its threads do not
            // linger.
            if (!connected.await(sessionTimeout, TimeUnit.MILLISECONDS)) {
                zookeeper.close();
                throw new IOException("连接 ZooKeeper 超时: " + connectString);
            }
            log.debug("Connected to ZooKeeper {}", connectString);
            return zookeeper;
        }

        @Override
        public PooledObject<ZooKeeper> wrap(ZooKeeper zookeeper) {
            return new DefaultPooledObject<>(zookeeper);
        }

        @Override
        public boolean validateObject(PooledObject<ZooKeeper> p) {
            // Only the client's local state is read, with no round trip to the server.
            return p.getObject().getState().isConnected();
        }

        @Override
        public void destroyObject(PooledObject<ZooKeeper> p) throws Exception {
            p.getObject().close();
        }
    }
}
