<@shiro.hasPermission name="org:create">create</@shiro.hasPermission>
<@shiro.hasPermission name="org:delete">delete</@shiro.hasPermission>
<@shiro.hasPermissions name="org:delete,org:update">delete-or-update</@shiro.hasPermissions>
<@shiro.lacksPermission name="org:create">lacks-create</@shiro.lacksPermission>
<@shiro.lacksPermission name="org:delete">lacks-delete</@shiro.lacksPermission>
