/*
 * Tests that the configuration from Example.freemarker renders shiro directives according to the
 * permissions of a user from example.ini, and that a directive without name fails. Before each
 * test alice is logged in on the test thread, and afterwards the subject and security manager are
 * unbound so no state leaks into other tests.
 */
package net.fenradex.shiro.springmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import net.fenradex.shiro.Example;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShiroFreemarkerConfigurerTest {

    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(new IniRealm("classpath:example.ini")));
        SecurityUtils.getSubject().login(new UsernamePasswordToken("alice", "secret"));
        // Building the configuration after login is harmless, because the directives check the
        // subject only at render time.
        configuration = Example.freemarker();
    }

    @After
    public void tearDown() {
        // This clears the subject that login bound to the test thread.
        ThreadContext.remove();
        SecurityUtils.setSecurityManager(null);
    }

    @Test
    public void rendersTagBodiesByPermissions() throws Exception {
        StringWriter out = new StringWriter();
        configuration.getTemplate("example.ftl").process(null, out);
        // Runs of whitespace collapse to single spaces, so only the rendered bodies are compared,
        // in template order.
        assertEquals("create delete-or-update lacks-delete", out.toString().trim().replaceAll("\\s+", " "));
    }

    @Test
    public void tagWithoutNameFails() throws Exception {
        try {
            // The inline template reuses the configuration, so the shared shiro variable is still
            // defined.
            new Template("t", "<@shiro.hasPermission>x</@shiro.hasPermission>", configuration)
                    .process(null, new StringWriter());
            fail();
        } catch (TemplateException e) {
            // Passing the message as the assertion text shows what actually failed.
            assertTrue(e.getMessage(), e.getMessage().contains("'name'"));
        }
    }
}
