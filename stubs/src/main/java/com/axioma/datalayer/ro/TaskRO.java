/* Stand-in for the data platform's library: resource object (JSON DTO) of a task. */
package com.axioma.datalayer.ro;

import java.util.Map;

public class TaskRO {
    private final String name;
    private final String description;
    private final String type;
    private final boolean archived;
    private final Map<String, Object> parameters;

    public TaskRO(String name, String description, String type, boolean archived, Map<String, Object> parameters) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.archived = archived;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public boolean isArchived() {
        return archived;
    }
}
