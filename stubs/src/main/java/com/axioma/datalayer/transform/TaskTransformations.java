/* Stand-in for the data platform's library: task resource object to task. */
package com.axioma.datalayer.transform;

import com.axioma.datalayer.ro.TaskRO;
import com.axioma.model.task.Task;
import com.axioma.model.task.TaskType;
import org.apache.commons.collections.Transformer;

public final class TaskTransformations {
    private TaskTransformations() {
    }

    public static final Transformer ROv1ToTask = input -> {
        TaskRO ro = (TaskRO) input;
        return new Task(ro.getName(), TaskType.valueOf(ro.getType()), ro.getDescription(), ro.isArchived());
    };
}
