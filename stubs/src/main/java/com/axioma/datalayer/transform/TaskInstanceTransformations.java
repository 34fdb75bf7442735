/* Stand-in for the data platform's library: task-run resource object to task run. */
package com.axioma.datalayer.transform;

import com.axioma.datalayer.ro.TaskInstanceRO;
import com.axioma.model.task.Task;
import com.axioma.model.task.TaskInstance;
import com.axioma.model.task.TaskType;
import org.apache.commons.collections.Transformer;

public final class TaskInstanceTransformations {
    private TaskInstanceTransformations() {
    }

    public static final Transformer ROv1ToTaskInstance = input -> {
        TaskInstanceRO ro = (TaskInstanceRO) input;
        Task task = new Task(ro.getName(), TaskType.valueOf(ro.getType()), ro.getDescription(), ro.getArchiveFlag());
        return new TaskInstance(task, ro.getStatus(), ro.getStartTime(), ro.getEndTime(), ro.getParameters());
    };
}
