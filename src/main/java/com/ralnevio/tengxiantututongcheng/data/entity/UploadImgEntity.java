/*
 * Describes one image row of ImgUploadDB: where the file lies locally, where it goes on the server
 * and how far its upload got.
 */
package com.ralnevio.tengxiantututongcheng.data.entity;

/**
 * An image of a task. uploadStatus: 0 waiting, 1 uploading, 2 stored, 3 failed.
 */
public class UploadImgEntity {

    /**
     * The row id. Insert ignores it, so new entities can pass 0, and it is what update matches on.
     */
    private long id;
    /** The task's id and type. */
    private String recordeId;
    private String recordeType;
    private String localPic;
    /**
     * Server paths, such as bbs/p1/a.jpg and bbs/p1/thumb_a.jpg as the start helper builds them.
     */
    private String serverPicUrl;
    private String serverThumbPicUrl;
    private int uploadStatus;

    public UploadImgEntity(long id, String recordeId, String recordeType, String localPic, String serverPicUrl,
                           String serverThumbPicUrl, int uploadStatus) {
        this.id = id;
        this.recordeId = recordeId;
        this.recordeType = recordeType;
        this.localPic = localPic;
        this.serverPicUrl = serverPicUrl;
        this.serverThumbPicUrl = serverThumbPicUrl;
        this.uploadStatus = uploadStatus;
    }

    public long getId() {
        return id;
    }

    public String getRecordeId() {
        return recordeId;
    }

    public String getRecordeType() {
        return recordeType;
    }

    public String getLocalPic() {
        return localPic;
    }

    public String getServerPicUrl() {
        return serverPicUrl;
    }

    public String getServerThumbPicUrl() {
        return serverThumbPicUrl;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    /**
     * ImgUploadDB.update writes only this field back.
     */
    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }
}
