/*
 * Stores each saved task's images as rows of one SQLite table, reached through the single shared
 * helper from getInstance. Rows are added with their status and server paths. They are read back
 * per task while their status is not 2, changed one at a time by row id, and dropped together by
 * task id and type. Every insert and read goes by column position, so the CREATE statement, insert
 * and query must keep the same column order.
 */
package com.ralnevio.tengxiantututongcheng.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevio.tengxiantututongcheng.data.entity.UploadImgEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of the saved tasks, in the order saved.
 */
public class ImgUploadDB extends SQLiteOpenHelper {

    private static ImgUploadDB instance;

    private ImgUploadDB(Context context) {
        super(context, "img_upload.db", null, 1);
    }

    public static synchronized ImgUploadDB getInstance(Context context) {
        if (instance == null) {
            // Holds the application context so the shared helper does not keep an activity alive.
            instance = new ImgUploadDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE img_upload (id INTEGER PRIMARY KEY AUTOINCREMENT, recordeId TEXT, recordeType TEXT,"
                + " localPic TEXT, serverPicUrl TEXT, serverThumbPicUrl TEXT, uploadStatus INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves an image of a task, as the app's saving screen does. */
    public void insert(UploadImgEntity img) {
        // NULL lets AUTOINCREMENT pick the id, so ids grow with each insert and ORDER BY id gives
        // the save order; the entity's own id is ignored.
        getWritableDatabase().execSQL("INSERT INTO img_upload VALUES (NULL, ?, ?, ?, ?, ?, ?)", new Object[]{
                img.getRecordeId(), img.getRecordeType(), img.getLocalPic(), img.getServerPicUrl(),
                img.getServerThumbPicUrl(), img.getUploadStatus()});
    }

    /** The task's images not yet stored (status other than 2), in the order saved. */
    public List<UploadImgEntity> queryAllWithLoadFailureByTaskId(String taskId, String tasktype) {
        List<UploadImgEntity> imgs = new ArrayList<UploadImgEntity>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM img_upload WHERE recordeId=? AND recordeType=?"
                + " AND uploadStatus<>2 ORDER BY id", new String[]{taskId, tasktype})) {
            while (c.moveToNext()) {
                // Positions 0 to 6 follow the CREATE column order; no matching rows gives an empty
                // list, never null.
                imgs.add(new UploadImgEntity(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getInt(6)));
            }
        }
        return imgs;
    }

    public void update(UploadImgEntity img) {
        // Only the status is written; the server paths in the entity are not saved again.
        getWritableDatabase().execSQL("UPDATE img_upload SET uploadStatus=? WHERE id=?",
                new Object[]{img.getUploadStatus(), img.getId()});
    }

    public void deleteByTaskId(String taskId, String tasktype) {
        getWritableDatabase().execSQL("DELETE FROM img_upload WHERE recordeId=? AND recordeType=?",
                new Object[]{taskId, tasktype});
    }
}
