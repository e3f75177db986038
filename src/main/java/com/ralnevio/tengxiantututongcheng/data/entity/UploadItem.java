/*
 * The Serializable payload of the upload broadcasts, read from the extra named after the action
 * plus _DATA. It has no constructor arguments; every field is filled through its own setter.
 */
package com.ralnevio.tengxiantututongcheng.data.entity;

import com.ralnevio.tengxiantututongcheng.data.PublishSetBean;

import java.io.Serializable;

/**
 * What UploadImgService's broadcasts carry. status: 4 image started, 1 progress, 2 done, 3 failed.
 */
public class UploadItem implements Serializable {

    private String userId;
    private String type;
    private String taskId;
    private String tasksubId;
    private int status;
    /**
     * Counts the images still to go after the current one; with two images the tests expect 1 for
     * the first and 0 for the second.
     */
    private int leftcount;
    /**
     * Percent of the current image sent, reaching 100 on its last progress item.
     */
    private int process;
    /**
     * The server's publish answer; the tests read it from the final task item.
     */
    private PublishSetBean bean;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTasksubId(String tasksubId) {
        this.tasksubId = tasksubId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLeftcount() {
        return leftcount;
    }

    public void setLeftcount(int leftcount) {
        this.leftcount = leftcount;
    }

    public int getProcess() {
        return process;
    }

    public void setProcess(int process) {
        this.process = process;
    }

    public PublishSetBean getBean() {
        return bean;
    }

    public void setBean(PublishSetBean bean) {
        this.bean = bean;
    }
}
