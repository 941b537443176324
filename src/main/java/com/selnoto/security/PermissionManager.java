/*
 * Looks up permissions by id or enumerates them; either call may throw.
 */
package com.selnoto.security;

import java.util.Enumeration;

public interface PermissionManager {

    public Permission getPermission(long id) throws Exception;

    public Enumeration<Permission> getPermissions() throws Exception;

}
