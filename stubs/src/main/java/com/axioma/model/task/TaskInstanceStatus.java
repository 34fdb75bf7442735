/* Stand-in for the data platform's library: outcome of a task run. */
package com.axioma.model.task;

public enum TaskInstanceStatus { SUCCEEDED }
