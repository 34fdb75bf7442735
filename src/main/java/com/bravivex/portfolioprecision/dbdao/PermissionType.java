package com.bravivex.portfolioprecision.dbdao;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/** 
 * The permissions that are supported for portfolio objects.
*/
public enum PermissionType {
    
    /**
     * Each name string equals the constant's own name(), so fromName accepts whatever name()
     * produced.
     */
    PUBLIC_READ_ONLY("PUBLIC_READ_ONLY", "Available to everyone, read only"),
    PUBLIC_READ_WRITE("PUBLIC_READ_WRITE", "Available to everyone, read and write"), 
    GROUP_READ_ONLY("GROUP_READ_ONLY", "Available to a specific group, read only"), 
    GROUP_READ_WRITE("GROUP_READ_WRITE", "Available to a specific group, read and write"), 
    GROUP_READ_WRITE_PUBLIC_READ("GROUP_READ_WRITE_PUBLIC_READ", "Available to a specific group, read and write, and to everyone for read"),
    OWNER_ONLY("OWNER_ONLY", "Available only to the owner");

    private final String permissionTypeName;
    private final String permissionTypeDesc;

    /**
     * List of the group-based permission types.
     */
    public static final List<PermissionType> GROUP_PERMISSION_TYPES;
    
    // Initializes GROUP_PERMISSION_TYPES.
    static {
        // These are the types for which AccessModel requires a shared group. The enum constants
        // already exist when this static block runs. The wrapped list throws
        // UnsupportedOperationException on any change.
        List<PermissionType> groupPermissionTypes = Lists.newArrayListWithCapacity(3);
        groupPermissionTypes.add(GROUP_READ_ONLY);
        groupPermissionTypes.add(GROUP_READ_WRITE);
        groupPermissionTypes.add(GROUP_READ_WRITE_PUBLIC_READ);
        GROUP_PERMISSION_TYPES = Collections.unmodifiableList(groupPermissionTypes);
    }
    
    /**
     * Constructor.
     * @param permissionTypeName A shorter name for the permission type
     * @param permissionTypeDesc A lengthier description for the permission type
     */
    PermissionType(final String permissionTypeName, final String permissionTypeDesc) {
        this.permissionTypeName = permissionTypeName;
        this.permissionTypeDesc = permissionTypeDesc;
    }
    
    /**
     * Returns an instance of one of the PermissionType enums based on the permission's name 
     *
     * @param name the name of the desired PermissionType
     * @return the permission type that matches the name
     */
    public static PermissionType fromName(String name) {
        for (PermissionType t : PermissionType.values()) {
            // The input is trimmed and compared ignoring case, so " group_read_only " gives
            // GROUP_READ_ONLY. A null name throws NullPointerException.
            if (t.permissionTypeName.equalsIgnoreCase(name.trim())) {
                              return t;
                                           }
         }
         // An unknown name gives null, not an exception as valueOf would.
         return null;
    }
    
    /** to string */
    public String toString() {
        // Returns the description, which fromName does not accept. Use getPermissionTypeName() to
        // get a value that fromName reads back.
        return permissionTypeDesc;
    }
    
    /** @return The permissionTypeName. */
    public String getPermissionTypeName() {
        return permissionTypeName;
    }
    
    /** @return The permissionTypeDesc. */
    public String getPermissionTypeDesc() {
        return permissionTypeDesc;
    }
    
 }
