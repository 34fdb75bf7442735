/* Stand-in for the data platform's library: a stored task, identified by name and type. */
package com.axioma.model.task;

public class Task {
    private final String name;
    private final TaskType type;
    private final String description;
    private final boolean archived;

    public Task(String name, TaskType type) {
        this(name, type, null, false);
    }

    public Task(String name, TaskType type, String description, boolean archived) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.archived = archived;
    }

    public String getName() {
        return name;
    }

    public TaskType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isArchived() {
        return archived;
    }
}
