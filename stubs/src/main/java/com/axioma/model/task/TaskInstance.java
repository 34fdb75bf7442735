/* Stand-in for the data platform's library: one run of a stored task (its name is the task's name). */
package com.axioma.model.task;

import java.util.Map;
import org.joda.time.DateTime;

public class TaskInstance extends Task {
    private final String status;
    private final DateTime startTime;
    private final DateTime endTime;
    private final Map<String, Object> parameters;

    public TaskInstance(Task task, String status, DateTime startTime, DateTime endTime, Map<String, Object> parameters) {
        super(task.getName(), task.getType(), task.getDescription(), task.isArchived());
        this.status = status;
        this.startTime = startTime;
        this.endTime = endTime;
        this.parameters = parameters;
    }

    public String getStatus() {
        return status;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
