/*
 * Shows the tag body when the current user holds at least one of the comma-separated permissions,
 * checking them in order and stopping at the first match.
 */
package net.fenradex.shiro.freemarker;

/**
 * <p>支持权限标签多个权限验证，使用逗号分隔，多个权限只需其中一个验证成功即可
 * <shiro:hasPermissions name="org:create,org:update">
 *  <a href="createOrder.jsp">Create Order</a>
 * </shiro:hasPermissions>
 * </p>
 *
 */
public class HasPermissionsTag extends PermissionTag {

    @Override
    protected boolean showTagBody(String permissions) {
        // Entries are not trimmed, so "org:create, org:update" checks " org:update" with its
        // leading space.
        String[] strArray = permissions.split(",");
        boolean result=false;
        for (int i = 0; i < strArray.length; i++) {
            if(isPermitted(strArray[i])){
                result=true;
                break;
            }
        }
        return result;
    }
}
