package net.fenradex.shiro.freemarker;

/**
 * <p>验证当前用户是否拥有制定权限，与LacksPermissionTag 逻辑相反，当有权限时，验证逻辑为true
 *  <shiro:hasPermission name="org:create">
 *   <a href="createOrder.jsp">create Order</a>
 * </shiro:hasPermission>
 * </p>
 */
public class HasPermissionTag extends PermissionTag  {
    /**
     * Shows the body only when isPermitted(p) is true.
     */
    protected boolean showTagBody(String p) {
        return isPermitted(p);
    }
}
