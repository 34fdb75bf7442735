/* Stand-in for the data platform's library: kinds of stored tasks. */
package com.axioma.model.task;

public enum TaskType {
    OPTIMIZATION;

    public String getName() {
        return name();
    }
}
