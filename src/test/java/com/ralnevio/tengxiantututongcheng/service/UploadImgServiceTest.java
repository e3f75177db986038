/*
 * Checks UploadImgService end to end against a local ForumServer, with real database helpers and
 * broadcasts under Robolectric. Each case saves a task, starts the service and waits for the
 * task's final item. It then checks the broadcast steps, the files the server stored, the rows
 * left in both databases and the toast. The failure cases cover a missing image, a rejected
 * publish, a stopped server and no network. Another case checks that destroy marks uploading tasks
 * failed.
 */
package com.ralnevio.tengxiantututongcheng.service;

import static com.ralnevio.tengxiantututongcheng.PublishStart.await;
import static com.ralnevio.tengxiantututongcheng.PublishStart.describe;
import static com.ralnevio.tengxiantututongcheng.PublishStart.item;
import static com.ralnevio.tengxiantututongcheng.PublishStart.listen;
import static com.ralnevio.tengxiantututongcheng.PublishStart.save;
import static com.ralnevio.tengxiantututongcheng.PublishStart.startService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralnevio.tengxiantututongcheng.core.http.HttpConfig;
import com.ralnevio.tengxiantututongcheng.data.database.ImgUploadDB;
import com.ralnevio.tengxiantututongcheng.data.database.TaskInfoDB;
import com.ralnevio.tengxiantututongcheng.data.entity.UploadItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class UploadImgServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private File stored;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        stored = folder.newFolder();
        // Uploaded files land under stored; the real port is read back from the server afterwards.
        server = ForumServer.start(0, stored, 5, 3);
        // Points every following request at this server, since HttpConfig.SERVER is read on each
        // call.
        HttpConfig.SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String image(String name) throws Exception {
        // 30000 zero bytes take several 8192-byte chunks, so each image yields more than one
        // progress item.
        return Files.write(new File(folder.getRoot(), name).toPath(), new byte[30000]).toString();
    }

    /** The items that are not progress steps. */
    private static List<String> steps(List<Intent> received) {
        List<String> steps = new ArrayList<String>();
        for (Intent broadcast : received) {
            // Progress items are dropped so the expected list does not depend on the chunk count.
            if (item(broadcast).getStatus() != 1) {
                steps.add(describe(broadcast));
            }
        }
        return steps;
    }

    private int taskStatus(String taskId, String userId) {
        // Always uses type 1; this throws if the row is gone, as after a successful publish.
        return TaskInfoDB.getInstance(app).queryObjByTaskId(taskId, userId, "1").getTaskStatus();
    }

    private void assertFails(List<Intent> received, String taskId, String userId) throws Exception {
        // Saves a post without images under the given id and user, starts it, and expects status 3
        // in both the final item and the saved row.
        startService(save(taskId, null, userId, "1"));
        assertEquals(3, await(received, taskId).getStatus());
        assertEquals(3, taskStatus(taskId, userId));
    }

    /**
     * Two images go up one after the other before the post is published, and everything saved for
     * the task is removed.
     */
    @Test
    public void publishesPostAfterItsImagesOneAtATime() throws Exception {
        List<Intent> received = listen();
        // The second start of the running task is ignored.
        startService(save("p1", null, "u1", "1", image("a.jpg"), image("b.jpg"))).startCommand(0, 2);

        assertEquals(2, await(received, "p1").getStatus());
        // Each image gives status 4 then 2, with leftcount counting the images after it, and the
        // task item comes last.
        assertEquals(Arrays.asList("ACTION_UPLOAD_IMG status=4 taskId=p1 leftcount=1 process=0",
                "ACTION_UPLOAD_IMG status=2 taskId=p1 leftcount=1 process=0",
                "ACTION_UPLOAD_IMG status=4 taskId=p1 leftcount=0 process=0",
                "ACTION_UPLOAD_IMG status=2 taskId=p1 leftcount=0 process=0",
                "ACTION_UPLOAD_TASK status=2 taskId=p1 leftcount=0 process=0"), steps(received));
        // The item three from the end is the last progress item of b.jpg.
        assertEquals(100, item(received.get(received.size() - 3)).getProcess());
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            assertArrayEquals(new byte[30000], Files.readAllBytes(new File(stored, "bbs/p1/" + name).toPath()));
        }
        // Success deletes the task row and leaves no pending image rows.
        assertNull(TaskInfoDB.getInstance(app).queryObjByTaskId("p1", "u1", "1"));
        assertTrue(ImgUploadDB.getInstance(app).queryAllWithLoadFailureByTaskId("p1", "1").isEmpty());
        assertEquals("发布成功,获得了5积分 3经验", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishesReplyWithoutImages() throws Exception {
        List<Intent> received = listen();
        startService(save("r1", "f9", "u1", "2"));

        UploadItem result = await(received, "r1");
        assertEquals(2, result.getStatus());
        // For a reply, the bean carries the sub id as bbsforumid and the task id as replyid.
        assertEquals("f9", result.getBean().bbsforumid);
        assertEquals("r1", result.getBean().replyid);
        // With no images, the task item is the only broadcast.
        assertEquals(1, received.size());
        assertNull(TaskInfoDB.getInstance(app).queryObjByTaskId("r1", "u1", "2"));
    }

    /**
     * A missing image fails the task; once the file exists, a second start sends only the one
     * image left and publishes.
     */
    @Test
    public void failedImageFailsTaskAndRetryUploadsWhatIsLeft() throws Exception {
        File missing = new File(folder.getRoot(), "missing.jpg");
        List<Intent> received = listen();
        ServiceController<UploadImgService> service = startService(save("m1", null, "u1", "1", missing.getPath(),
                image("ok.jpg")));

        assertEquals(3, await(received, "m1").getStatus());
        // containsAll leaves the order of these two items open.
        assertTrue(steps(received).containsAll(Arrays.asList("ACTION_UPLOAD_TASK status=3 taskId=m1 leftcount=0 process=0",
                "ACTION_UPLOAD_IMG status=3 taskId=m1 leftcount=0 process=0")));
        assertEquals(3, taskStatus("m1", "u1"));
        // The first pending row is the missing image, marked failed.
        assertEquals(3, ImgUploadDB.getInstance(app).queryAllWithLoadFailureByTaskId("m1", "1").get(0).getUploadStatus());

        image("missing.jpg");
        received.clear();
        // A second start of the same controller retries the task.
        service.startCommand(0, 2);
        assertEquals(2, await(received, "m1").getStatus());
        assertEquals(Arrays.asList("ACTION_UPLOAD_IMG status=4 taskId=m1 leftcount=0 process=0",
                "ACTION_UPLOAD_IMG status=2 taskId=m1 leftcount=0 process=0",
                "ACTION_UPLOAD_TASK status=2 taskId=m1 leftcount=0 process=0"), steps(received));
    }

    @Test
    public void failedPublishOrNoNetworkLeavesTaskFailed() throws Exception {
        List<Intent> received = listen();
        // Without a user id the server answers info 400.
        assertFails(received, "e1", "");
        // With the server stopped, the connection fails.
        server.stop(0);
        assertFails(received, "e2", "u1");
        // With no active network, NetUtil.hasNetwork answers false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFails(received, "e3", "u1");
    }

    @Test
    public void destroyTurnsUploadingTasksFailed() throws Exception {
        ServiceController<UploadImgService> service = startService(save("d1", null, "u1", "1", image("d.jpg")));
        // Right after start, the task is saved as uploading, status 1.
        assertEquals(1, taskStatus("d1", "u1"));

        // Destroying the service mid-upload leaves the task failed, status 3.
        service.destroy();
        assertEquals(3, taskStatus("d1", "u1"));
    }
}
