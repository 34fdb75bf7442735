/* Stand-in for the data platform's library: a user group. */
package com.axioma.idatacontroller.model;

public class Group implements Comparable<Group> {
    private final String groupName;

    public Group(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public int compareTo(Group o) {
        return groupName.compareTo(o.groupName);
    }
}
