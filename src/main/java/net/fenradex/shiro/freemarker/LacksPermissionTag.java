package net.fenradex.shiro.freemarker;

/**
 * <p> 验证当前用户是否不拥有制定权限
 * <shiro:lacksPermission name="org:create">
 * Please contact your manager to gain the create permission.
 * </shiro:lacksPermission>
 * </p>
 *
 */
public class LacksPermissionTag extends PermissionTag {
    /**
     * Inverse of HasPermissionTag: shows the body only when isPermitted(p) is false.
     */
    protected boolean showTagBody(String p) {
        return !isPermitted(p);
    }
}
