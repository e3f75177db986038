/*
 * Drives a real publish run under Robolectric. save writes a task and its images, listen collects
 * both kinds of upload broadcast, startService hands the task to UploadImgService, and await idles
 * the main looper until that task's final item comes. listen must run before the service starts so
 * no broadcast is missed. UploadImgServiceTest reuses these static steps.
 */
package com.ralnevio.tengxiantututongcheng;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevio.tengxiantututongcheng.data.database.ImgUploadDB;
import com.ralnevio.tengxiantututongcheng.data.database.TaskInfoDB;
import com.ralnevio.tengxiantututongcheng.data.entity.TaskInfoEntity;
import com.ralnevio.tengxiantututongcheng.data.entity.UploadImgEntity;
import com.ralnevio.tengxiantututongcheng.data.entity.UploadItem;
import com.ralnevio.tengxiantututongcheng.service.UploadImgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (see the README): saves a task and its images, starts UploadImgService with it, waits for its result and
 * prints every broadcast item and the toast. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishStart {

    /**
     * These action names must match what UploadImgService broadcasts; each item sits in the extra
     * named by the action plus _DATA.
     */
    public static final String ACTION_TASK = "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK";
    public static final String ACTION_IMG = "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG";

    /** Saves the task and its images as the app's saving screen does; an image goes to bbs/TASK/NAME. */
    public static TaskInfoEntity save(String taskId, String subId, String userId, String type, String... files) {
        Context app = RuntimeEnvironment.getApplication();
        // A new task starts with status 0 and an empty taskInfo.
        TaskInfoEntity task = new TaskInfoEntity(taskId, subId, userId, type, "", 0);
        // Saving the same task id, user and type twice fails on the primary key.
        TaskInfoDB.getInstance(app).insert(task);
        for (String file : files) {
            String name = new File(file).getName();
            // Insert ignores the entity id 0; for /tmp/a.jpg in task p1 the paths are bbs/p1/a.jpg
            // and bbs/p1/thumb_a.jpg.
            ImgUploadDB.getInstance(app).insert(new UploadImgEntity(0, taskId, type, file,
                    "bbs/" + taskId + "/" + name, "bbs/" + taskId + "/thumb_" + name, 0));
        }
        return task;
    }

    /** Creates the service and starts it with the task in the extra that it reads. */
    public static ServiceController<UploadImgService> startService(TaskInfoEntity task) {
        // Creates the service and delivers one start with startId 1; the controller is returned so
        // callers can start it again or destroy it.
        return Robolectric.buildService(UploadImgService.class, new Intent(RuntimeEnvironment.getApplication(),
                UploadImgService.class).putExtra("com.ralnevio.tengxiantututongcheng.INTNET_PARAM_DATA_TASKID", task))
                .create().startCommand(0, 1);
    }

    public static List<Intent> listen() {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(ACTION_TASK);
        filter.addAction(ACTION_IMG);
        // The receiver stays registered and appends as the main looper delivers, so the list grows
        // while await idles.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    public static UploadItem item(Intent broadcast) {
        return (UploadItem) broadcast.getSerializableExtra(broadcast.getAction() + "_DATA");
    }

    /** Runs the main looper until the task's ACTION_UPLOAD_TASK item has come, 20 seconds at most. */
    public static UploadItem await(List<Intent> received, String taskId) throws InterruptedException {
        // Each round idles the main looper so queued broadcasts and callbacks run, checks the
        // list, then sleeps 20 ms to give background work time.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : received) {
                // Only the task action for this id counts, so image items and other tasks' items
                // are passed over; an earlier result for the same id would match first.
                if (ACTION_TASK.equals(broadcast.getAction()) && taskId.equals(item(broadcast).getTaskId())) {
                    return item(broadcast);
                }
            }
        }
        return null;
    }

    public static String describe(Intent broadcast) {
        UploadItem item = item(broadcast);
        // Keeps only the part of the action after its last dot, for example ACTION_UPLOAD_IMG
        // status=4 taskId=p1 leftcount=1 process=0.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + " status=" + item.getStatus()
                + " taskId=" + item.getTaskId() + " leftcount=" + item.getLeftcount() + " process=" + item.getProcess();
    }

    @Test
    public void start() throws Exception {
        String images = System.getProperty("images", "");
        // split would turn an empty string into one empty name, hence the empty array.
        TaskInfoEntity task = save(System.getProperty("task"), System.getProperty("sub"), System.getProperty("user"),
                System.getProperty("type"), images.isEmpty() ? new String[0] : images.split(","));
        List<Intent> received = listen();
        startService(task);
        if (await(received, task.getTaskId()) == null) {
            System.out.println("No result for the task within 20 seconds");
        }
        for (Intent broadcast : received) {
            System.out.println(describe(broadcast));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
