/*
 * Hash of the permission directives, keyed by the names templates use after the shiro prefix, so
 * the whole set can be shared as one template variable.
 */
package net.fenradex.shiro.freemarker;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.SimpleHash;

/**
 * <p>Shiro 权限标签集合，以 shiro 共享到 freemarker，如 &lt;@shiro.hasPermission name="org:create"&gt;</p>
 */
public class ShiroTags extends SimpleHash {

    public ShiroTags() {
        // The wrapper's compatibility level governs how any plain Java values put into this hash
        // would be wrapped.
        super(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34).build());
        put("hasPermission", new HasPermissionTag());
        put("hasPermissions", new HasPermissionsTag());
        put("lacksPermission", new LacksPermissionTag());
    }
}
