/*
 * Command-line demo that wires Shiro with an INI realm, a cache-backed session store and a
 * ZooKeeper cache manager. It logs in with the username and password given as its two arguments,
 * renders example.ftl with the shiro directives, and then prints the session keys found in the
 * cache. The freemarker helper, which builds the template configuration, is reused by the
 * configurer test.
 */
package net.fenradex.shiro;

import java.io.PrintWriter;

import freemarker.template.Configuration;

import net.fenradex.shiro.cache.zookeeper.ZooKeeperCacheManager;
import net.fenradex.shiro.freemarker.ShiroTags;
import net.fenradex.shiro.springmvc.ShiroFreemarkerConfigurer;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.subject.Subject;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * 示例：会话与授权信息缓存在 ZooKeeper 中，并用 shiro 标签渲染模板。参数：用户名 密码
 */
public class Example {

    public static void main(String[] args) throws Exception {
        IniRealm realm = new IniRealm("classpath:example.ini");
        // With caching on, the realm keeps each user's roles and permissions in a cache from the
        // security manager's cache manager, here in ZooKeeper.
        realm.setAuthorizationCachingEnabled(true);
        DefaultSessionManager sessionManager = new DefaultSessionManager();
        // This DAO stores sessions in a cache taken from the cache manager, which is why the last
        // line can list them.
        sessionManager.setSessionDAO(new EnterpriseCacheSessionDAO());
        DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);
        securityManager.setSessionManager(sessionManager);
        ZooKeeperCacheManager cacheManager = new ZooKeeperCacheManager("example");
        securityManager.setCacheManager(cacheManager);
        SecurityUtils.setSecurityManager(securityManager);

        Subject subject = SecurityUtils.getSubject();
        // Fewer than two arguments throws an ArrayIndexOutOfBoundsException, and wrong credentials
        // throw an AuthenticationException.
        subject.login(new UsernamePasswordToken(args[0], args[1]));
        System.out.println("Logged in as " + args[0] + ", session " + subject.getSession().getId());
        PrintWriter out = new PrintWriter(System.out);
        // The data model is null because the template uses only the shared shiro variable, whose
        // directives check the subject logged in above on this thread.
        freemarker().getTemplate("example.ftl").process(null, out);
        out.flush();
        // shiro-activeSessionCache is Shiro's default name for the session DAO's cache.
        System.out.println("Sessions in ZooKeeper: " + cacheManager.getCache("shiro-activeSessionCache").keys());
    }

    /**
     * 以 MockServletContext 代替 servlet 容器：根上下文中声明 ShiroTags，由 ShiroFreemarkerConfigurer 共享为 shiro
     */
    public static Configuration freemarker() throws Exception {
        MockServletContext servletContext = new MockServletContext();
        AnnotationConfigWebApplicationContext root = new AnnotationConfigWebApplicationContext();
        root.register(ShiroTags.class);
        // Initializing the context registers it on the mock servlet context, where the configurer
        // looks up the ShiroTags bean.
        new ContextLoader(root).initWebApplicationContext(servletContext);
        ShiroFreemarkerConfigurer configurer = new ShiroFreemarkerConfigurer();
        configurer.setServletContext(servletContext);
        configurer.setTemplateLoaderPath("classpath:/");
        // This must run after the setters, because it builds the Configuration from them.
        configurer.afterPropertiesSet();
        return configurer.getConfiguration();
    }
}
