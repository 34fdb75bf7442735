/* Stand-in for the data platform's library: resource object (JSON DTO) of a task run. */
package com.axioma.datalayer.ro;

import java.util.Map;
import org.joda.time.DateTime;

public class TaskInstanceRO {
    private String name;
    private String description;
    private String type;
    private boolean archiveFlag;
    private Map<String, Object> parameters;
    private DateTime startTime;
    private DateTime endTime;
    private String status;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getArchiveFlag() {
        return archiveFlag;
    }

    public void setArchiveFlag(boolean archiveFlag) {
        this.archiveFlag = archiveFlag;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
