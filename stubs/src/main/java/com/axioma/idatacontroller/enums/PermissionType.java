/* Stand-in for the data platform's library: sharing permission of a stored object. */
package com.axioma.idatacontroller.enums;

public enum PermissionType {
    PUBLIC_READ_ONLY, PUBLIC_READ_WRITE, GROUP_READ_ONLY, GROUP_READ_WRITE, GROUP_READ_WRITE_PUBLIC_READ, OWNER_ONLY;

    /** The permission of that name (case ignored), or null. */
    public static PermissionType fromName(String name) {
        for (PermissionType t : values()) {
            if (t.name().equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        return null;
    }

    public String getPermissionTypeName() {
        return name();
    }
}
