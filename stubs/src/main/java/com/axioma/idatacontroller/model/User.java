/* Stand-in for the data platform's library: an application user. */
package com.axioma.idatacontroller.model;

public class User implements Comparable<User> {
    private final String userName;

    public User(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public int compareTo(User o) {
        return userName.compareTo(o.userName);
    }
}
