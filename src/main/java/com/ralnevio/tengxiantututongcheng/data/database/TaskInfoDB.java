/*
 * Stores saved posts and replies in one SQLite table behind the single shared helper from
 * getInstance. The three key columns, kept in WHERE_TASK, pick out the row for lookup, status
 * change and removal, while updateUploadStatusToFailure changes rows across all tasks. Inserts and
 * reads go by column position, so they must follow the CREATE order.
 */
package com.ralnevio.tengxiantututongcheng.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevio.tengxiantututongcheng.data.entity.TaskInfoEntity;

/**
 * The saved posts and replies; a task is found by (taskId, userId, tasktype).
 */
public class TaskInfoDB extends SQLiteOpenHelper {

    /**
     * Uses the same columns as the primary key, so each statement built on it reaches at most one
     * row.
     */
    private static final String WHERE_TASK = "taskId=? AND userId=? AND tasktype=?";
    private static TaskInfoDB instance;

    private TaskInfoDB(Context context) {
        super(context, "task_info.db", null, 1);
    }

    public static synchronized TaskInfoDB getInstance(Context context) {
        if (instance == null) {
            instance = new TaskInfoDB(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Saving a second task with the same key makes execSQL throw, since the primary key
        // rejects it.
        db.execSQL("CREATE TABLE task_info (taskId TEXT, taskSubId TEXT, userId TEXT, tasktype TEXT, taskInfo TEXT,"
                + " taskStatus INTEGER, PRIMARY KEY (taskId, userId, tasktype))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves a task, as the app's saving screen does. */
    public void insert(TaskInfoEntity task) {
        getWritableDatabase().execSQL("INSERT INTO task_info VALUES (?, ?, ?, ?, ?, ?)", new Object[]{task.getTaskId(),
                task.getTaskSubId(), task.getUserId(), task.getTasktype(), task.getTaskInfo(), task.getTaskStatus()});
    }

    public TaskInfoEntity queryObjByTaskId(String taskId, String userId, String tasktype) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM task_info WHERE " + WHERE_TASK,
                new String[]{taskId, userId, tasktype})) {
            // Returns null when no row matches; columns are read by position.
            return c.moveToFirst() ? new TaskInfoEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getInt(5)) : null;
        }
    }

    public void update(TaskInfoEntity task) {
        // Only the status is written; taskInfo and taskSubId keep their saved values.
        getWritableDatabase().execSQL("UPDATE task_info SET taskStatus=? WHERE " + WHERE_TASK,
                new Object[]{task.getTaskStatus(), task.getTaskId(), task.getUserId(), task.getTasktype()});
    }

    public void delete(TaskInfoEntity task) {
        getWritableDatabase().execSQL("DELETE FROM task_info WHERE " + WHERE_TASK,
                new Object[]{task.getTaskId(), task.getUserId(), task.getTasktype()});
    }

    /** Tasks still uploading (status 1) become failed (3). */
    public void updateUploadStatusToFailure() {
        // Matches every user and type at once; rows with status 0 or 3 stay as they are.
        getWritableDatabase().execSQL("UPDATE task_info SET taskStatus=? WHERE taskStatus=?", new Object[]{3, 1});
    }
}
