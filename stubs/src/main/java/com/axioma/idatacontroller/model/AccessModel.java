/* Stand-in for the data platform's library: owner, shared group and permission of a stored object. */
package com.axioma.idatacontroller.model;

import com.axioma.idatacontroller.enums.PermissionType;

public class AccessModel {
    private final String owner;
    private final String sharedGroup;
    private final PermissionType permissionType;

    public AccessModel(String owner, String sharedGroup, PermissionType permissionType) {
        this.owner = owner;
        this.sharedGroup = sharedGroup;
        this.permissionType = permissionType;
    }

    public String getOwner() {
        return owner;
    }

    public String getSharedGroup() {
        return sharedGroup;
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }
}
