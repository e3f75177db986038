/*
 * Carries one saved post or reply between TaskInfoDB and the upload code, and is Serializable so
 * it can travel in an intent extra.
 */
package com.ralnevio.tengxiantututongcheng.data.entity;

import java.io.Serializable;

/**
 * A saved post or reply waiting to be published. taskStatus: 0 saved, 1 uploading, 3 failed.
 */
public class TaskInfoEntity implements Serializable {

    /**
     * Together with userId and tasktype it forms the database key.
     */
    private String taskId;
    /** Set for a reply: the post that it answers. */
    private String taskSubId;
    private String userId;
    private String tasktype;
    /**
     * Stored and read back as given; the start helper saves an empty string.
     */
    private String taskInfo;
    private int taskStatus;

    public TaskInfoEntity(String taskId, String taskSubId, String userId, String tasktype, String taskInfo, int taskStatus) {
        this.taskId = taskId;
        this.taskSubId = taskSubId;
        this.userId = userId;
        this.tasktype = tasktype;
        this.taskInfo = taskInfo;
        this.taskStatus = taskStatus;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskSubId() {
        return taskSubId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTasktype() {
        return tasktype;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    /**
     * The only setter; TaskInfoDB.update persists just this field.
     */
    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }
}
