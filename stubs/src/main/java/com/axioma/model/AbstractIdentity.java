/* Stand-in for the data platform's library: base of named model objects. */
package com.axioma.model;

public class AbstractIdentity {
    private String name;
    private String description;

    public AbstractIdentity(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
