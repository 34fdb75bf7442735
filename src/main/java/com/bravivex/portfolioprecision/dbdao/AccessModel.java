package com.bravivex.portfolioprecision.dbdao;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A class that describes how a DBDAO database persistent object can be shared.
 * The object is flagged with an owner, and optionally one user group.
 * Permissions are set to:
 * permission/access type
 * access shared group
 * if access can be shared publicly
 * 
 * The constructor verifies the input data but does not attempt to validate it.
 * Therefore, users of this class must determine the validity of the object.
 */
public class AccessModel implements Serializable{
    /** */
    private static final long serialVersionUID = -1124489766724378599L;
    
    /** The user name, within the users/groups domain, that owns the underlying database object. */
    final String ownerUserName;
    
    /** The group that has access to this database object. */
    final String sharedGroupName;
    
    /** Type of permission for this object (read only, read/write, etc). */
    final PermissionType permissionType;
    
    /**
     * Constructor. Note that the input parameters are checked for validity, but there is no validation,
     * just checking if values are null or not.
     * @param ownerUserName The user name that owns the object. Cannot be null.
     * @param sharedGroupName The group own which the object is shared. Must be non-null if the permissions
     *      type is a group type permission. Must be null otherwise.
     * @param permissionType the permission type that is placed on the object. Cannot be null.
     */
    public AccessModel(final String ownerUserName, final String sharedGroupName, final PermissionType permissionType) {
        // The null checks run before the group check, so the group check and getPermsForLog can
        // rely on permissionType being non-null.
        Preconditions.checkNotNull(ownerUserName, "Owner user name cannot be null");
        Preconditions.checkNotNull(permissionType, "Permission type cannot be null");
        // This keeps the invariant that sharedGroupName is non-null exactly when permissionType is
        // one of GROUP_PERMISSION_TYPES. An empty or blank group name is still accepted.
        if (PermissionType.GROUP_PERMISSION_TYPES.contains(permissionType)) {
            if (sharedGroupName == null) {
                throw new IllegalArgumentException("Shared group name cannot be null for permission " +
                        "type " + permissionType.toString());
            }
        } else if (sharedGroupName != null) {
            throw new IllegalArgumentException("Shared group name is " + sharedGroupName +
                    " but it must be null for permission type " + permissionType.toString());
        } 
        
        this.ownerUserName = ownerUserName;
        this.sharedGroupName = sharedGroupName;
        this.permissionType = permissionType;
        }

    /**
     * Returns the owner of this access model.
     * 
     * @return owner
     */
    public String getOwner() {
        return ownerUserName;
    }
    
    /** 
     * Returns the shared group, which can be null.
     * @return The shared group
     */
    public String getSharedGroup() {
        return sharedGroupName;
    }
    

    /** 
     * Returns the permission type, which cannot be null.
     * @return The permission type
     */
    public PermissionType getPermissionType() {
        return permissionType;
    }
    
    
    
    /** hash code */
    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal models hash equally.
        // HashCodeBuilder requires both seeds to be odd, and 31 and 5 are.
        return new HashCodeBuilder(31, 5)
            .append(ownerUserName)
            .append(permissionType)
            .append(sharedGroupName)
            .toHashCode();
    }

    /** equals */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an instance of a subclass is never equal to a plain
        // AccessModel, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AccessModel other = (AccessModel) obj;
        return 
            new EqualsBuilder()
                .append(ownerUserName, other.ownerUserName)
                .append(permissionType,other.permissionType)
                .append(sharedGroupName, other.sharedGroupName)
                .isEquals();
    }

    /** to string */
    public String toString() {
        // The permission part uses name(), not PermissionType.toString(), which returns the long
        // description. For example: Owner:'u1'  SharedGroup:(none)  Permissions:OWNER_ONLY
        return "Owner:" + getOwnerForLog() + "  SharedGroup:" + getGroupForLog() + "  Permissions:" + getPermsForLog();
    }
    
    /** @return Owner for Log */
    private String getOwnerForLog() {
        return '\'' + ownerUserName + '\'';
    }

    /** @return Group for Log */
    private String getGroupForLog() {
        if (sharedGroupName == null) {
            return "(none)";
        } else {
            return '\'' + sharedGroupName + '\'';
        }
    }

    /** @return Perms for Log */
    private String getPermsForLog() {
        return permissionType.name();
    }
}
