/*
 * Runs the background work that uploads a post's or reply's pending images one at a time and then
 * publishes it to the server, reporting each step by local broadcast. A start intent carries a
 * TaskInfoEntity; uploadTask reloads it from TaskInfoDB, loads its failed images from ImgUploadDB
 * into a Stack kept in uploadStacks, and starts uploadImage on the first one. Each image's
 * onResult pops and uploads the next, and when the stack is empty it calls publishTask, whose
 * MyHandler deletes the stored task on success or marks it status 3 on failure. The map entry
 * keyed "taskId_tasktype" is both the per-task work queue and the guard that stops a second start
 * from beginning a parallel run.
 */
package com.ralnevio.tengxiantututongcheng.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevio.tengxiantututongcheng.R;
import com.ralnevio.tengxiantututongcheng.config.Constant;
import com.ralnevio.tengxiantututongcheng.core.http.HttpConfig;
import com.ralnevio.tengxiantututongcheng.core.ui.ViewInject;
import com.ralnevio.tengxiantututongcheng.core.utils.NetUtil;
import com.ralnevio.tengxiantututongcheng.core.utils.OLog;
import com.ralnevio.tengxiantututongcheng.core.utils.StringUtils;
import com.ralnevio.tengxiantututongcheng.data.PublishSetBean;
import com.ralnevio.tengxiantututongcheng.data.database.ImgUploadDB;
import com.ralnevio.tengxiantututongcheng.data.database.TaskInfoDB;
import com.ralnevio.tengxiantututongcheng.data.entity.TaskInfoEntity;
import com.ralnevio.tengxiantututongcheng.data.entity.UploadImgEntity;
import com.ralnevio.tengxiantututongcheng.data.entity.UploadItem;
import com.ralnevio.tengxiantututongcheng.data.helper.HttpHelper;
import com.ralnevio.tengxiantututongcheng.data.helper.NetStatus;
import com.ralnevio.tengxiantututongcheng.data.helper.Param;
import com.ralnevio.tengxiantututongcheng.utils.UploadImgTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 上传图片和发布帖子回复
 */
public class UploadImgService extends Service {

    /**
     * Set in onCreate and used by every sendBroadcastItem call, so broadcasts stay inside this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keyed by taskId + "_" + tasktype, for example "123_2"; an entry exists only while that
     * task's images are being uploaded, and every failure or publish path removes it.
     */
    private Map<String, Stack<UploadImgEntity>> uploadStacks = new HashMap<String, Stack<UploadImgEntity>>();
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when the service is torn down, since the in-memory stacks and any running upload
        // callbacks are lost with it.
        TaskInfoDB.getInstance(this).updateUploadStatusToFailure();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TaskInfoEntity task = null;
        // The intent is checked for null because a restarted service can receive a null intent;
        // task then stays null and uploadTask does nothing.
        if (intent != null && intent.getSerializableExtra("com.ralnevio.tengxiantututongcheng.INTNET_PARAM_DATA_TASKID") != null) {
            task = (TaskInfoEntity) intent.getSerializableExtra("com.ralnevio.tengxiantututongcheng.INTNET_PARAM_DATA_TASKID");
        }
        // Runs on the main thread for each start request, so calls for several tasks reach
        // uploadTask one after another.
        uploadTask(task);
        // Returns the base Service result, which asks the system to recreate the service if it is
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }

    private void uploadTask(TaskInfoEntity task) {
        if (task != null) {
            //  判断是否有网络
            if (!NetUtil.hasNetwork(this)) {
                TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(this).queryObjByTaskId(task.getTaskId(),
                        task.getUserId(), task.getTasktype());
                if (taskInfoEntity != null) {
                    OLog.d("test", "更改任务发布状态");
                    taskInfoEntity.setTaskStatus(3);
                    TaskInfoDB.getInstance(this).update(taskInfoEntity);
                    UploadItem mItem = new UploadItem();
                    mItem.setUserId(taskInfoEntity.getUserId());
                    mItem.setType(taskInfoEntity.getTasktype());
                    mItem.setTaskId(taskInfoEntity.getTaskId());
                    mItem.setStatus(3);
                    sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK",
                            "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK_DATA", mItem);
                }
                return;
            }
            // A non-null stack means this task is already uploading; a repeated start for the same
            // task then falls through and does nothing.
            Stack<UploadImgEntity> current = uploadStacks.get(task.getTaskId() + "_" + task.getTasktype());
            //  保持每个任务对象只有一份数据启动上传
            if (current == null) {
                //  取出数据库最新的发布任务更新
                TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(this).queryObjByTaskId(task.getTaskId(), task.getUserId(), task.getTasktype());
                if (taskInfoEntity != null) {
                    Log.d("test", "最新任务" + taskInfoEntity.getTaskId() + "==" + taskInfoEntity.getTaskInfo());
                    //  找出上传失败的img
                    List<UploadImgEntity> imgs = ImgUploadDB.getInstance(this)
                            .queryAllWithLoadFailureByTaskId(taskInfoEntity.getTaskId(), taskInfoEntity.getTasktype());
                    if (imgs == null || imgs.isEmpty()) {
                        // 没有图片，直接发布任务
                        uploadStacks.remove(taskInfoEntity.getTaskId() + "_" + taskInfoEntity.getTasktype());
                        taskInfoEntity.setTaskStatus(1);//    上传中
                        TaskInfoDB.getInstance(this).update(taskInfoEntity);
                        publishTask(taskInfoEntity);
                    } else {
                        // Images are pushed in list order and popped from the top, so the last one
                        // in the list is uploaded first: for [a, b, c] the order is c, b, a.
                        Stack<UploadImgEntity> stacks = new Stack<UploadImgEntity>();
                        for (int i = 0; i < imgs.size(); i++) {
                            stacks.push(imgs.get(i));
                        }
                        uploadStacks.put(taskInfoEntity.getTaskId() + "_" + taskInfoEntity.getTasktype(), stacks);
                        taskInfoEntity.setTaskStatus(1);//    上传中
                        TaskInfoDB.getInstance(this).update(taskInfoEntity);
                        // The first image is popped before the upload starts, so the stack holds
                        // only the images still waiting.
                        uploadImage(taskInfoEntity, stacks.pop());
                    }
                } else {
                    Log.d("test", "数据库中找不到任务=" + task.getTaskId() + "==" + task.getTaskInfo());
                }
            }
        }
    }

    /**
     * 上传图片
     */
    private void uploadImage(TaskInfoEntity task, UploadImgEntity img) {
        // The anonymous task keeps the image and task set just below; its callbacks chain the next
        // upload or the publish, so only one image per task is in flight at a time.
        UploadImgTask asyncTask = new UploadImgTask() {
            // Holds the ids and remaining count set in onPreExecute so onResult can send them with
            // the final status.
            private UploadItem currentItem = new UploadItem();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                UploadImgEntity entity = getImgEntity();
                // Upload status 1 marks this image as uploading in ImgUploadDB before any bytes
                // are sent.
                entity.setUploadStatus(1); // 表示上传中
                ImgUploadDB.getInstance(UploadImgService.this).update(entity);
                currentItem.setUserId(getTaskEntity().getUserId());
                currentItem.setTaskId(getTaskEntity().getTaskId());
                currentItem.setTasksubId(String.valueOf(getImgEntity().getId()));
                currentItem.setType(getTaskEntity().getTasktype());
                Stack<UploadImgEntity> stacks = uploadStacks.get(entity.getRecordeId() + "_" + entity.getRecordeType());
                // Counts images still queued after this one; with three images the first upload
                // reports 2 left and the last reports 0.
                currentItem.setLeftcount(stacks.size());

                UploadItem mItem = new UploadItem();
                // Status 4 with progress 0 is the start-of-image broadcast, sent before any
                // progress updates.
                mItem.setStatus(4);
                mItem.setUserId(getTaskEntity().getUserId());
                mItem.setTaskId(getTaskEntity().getTaskId());
                mItem.setTasksubId(String.valueOf(getImgEntity().getId()));
                mItem.setType(getTaskEntity().getTasktype());
                mItem.setLeftcount(currentItem.getLeftcount());
                mItem.setProcess(0);
                sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG",
                        "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG_DATA", mItem);
            }

            @Override
            public void onResult(String data) {
                final UploadImgEntity entity = getImgEntity();
                // Only the exact result "1" counts as success; any other string, including null,
                // goes to the failure branch.
                if ("1".equals(data)) {
                    // Upload status 2 marks the image as done, so a later
                    // queryAllWithLoadFailureByTaskId should not return it again and a retry
                    // resumes with the rest.
                    entity.setUploadStatus(2);
                    ImgUploadDB.getInstance(UploadImgService.this).update(entity);
                    currentItem.setStatus(2);
                    sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG",
                            "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG_DATA",
                            currentItem);
                    OLog.d("test", entity.getServerPicUrl() + "上传成功");
                    Stack<UploadImgEntity> stacks = uploadStacks.get(entity.getRecordeId() + "_" + entity.getRecordeType());
                    // The stack is read again from the map, so images left in it chain on, and an
                    // empty stack means every image succeeded and the post can be published.
                    if (!stacks.isEmpty()) {
                        uploadImage(getTaskEntity(), stacks.pop());
                    } else {
                        OLog.d("test", entity.getRecordeId() + "任务图片已上传完成了");
                        publishTask(getTaskEntity());
                    }
                } else {
                    // One failed image stops the whole task: the stack entry is dropped, so the
                    // remaining images are not tried, and a later start can rebuild the queue from
                    // the database.
                    uploadStacks.remove(getTaskEntity().getTaskId() + "_" + getTaskEntity().getTasktype());
                    // Upload status 3 marks the image as failed so it is picked up again on the
                    // next run for this task.
                    entity.setUploadStatus(3);
                    ImgUploadDB.getInstance(UploadImgService.this).update(entity);

                    TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this).queryObjByTaskId(
                            getTaskEntity().getTaskId(), getTaskEntity().getUserId(), getTaskEntity().getTasktype());
                    if (taskInfoEntity != null) {
                        OLog.d("test", "更改任务发布状态");
                        taskInfoEntity.setTaskStatus(3);
                        TaskInfoDB.getInstance(UploadImgService.this).update(taskInfoEntity);
                    }

                    OLog.d("test", entity.getServerPicUrl() + "上传失败");
                    currentItem.setStatus(3);
                    // The failure is sent on both channels, the task action for list state and the
                    // image action for per-image state, with the same status 3 item.
                    sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK",
                            "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK_DATA", currentItem);
                    sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG",
                            "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG_DATA",
                            currentItem);
                }
            }

            @Override
            public void onProgress(Integer value) {
                // A fresh item is built for each progress update, using status 1 and the value
                // given to this callback.
                UploadItem mItem = new UploadItem();
                mItem.setStatus(1);
                mItem.setUserId(getTaskEntity().getUserId());
                mItem.setTaskId(getTaskEntity().getTaskId());
                mItem.setTasksubId(String.valueOf(getImgEntity().getId()));
                mItem.setType(getTaskEntity().getTasktype());
                mItem.setLeftcount(currentItem.getLeftcount());
                mItem.setProcess(value);
                OLog.d("test", "process=" + value);
                sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG",
                        "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_IMG_DATA", mItem);
            }

        };
        // Both entities must be set before execute, because onPreExecute reads them through the
        // getters at once.
        asyncTask.setImgEntity(img);
        asyncTask.setTaskEntity(task);
        // Passes local path, server picture URL and server thumbnail URL in that order as the
        // task's arguments.
        asyncTask.execute(img.getLocalPic(), img.getServerPicUrl(), img.getServerThumbPicUrl());
    }

    /**
     * Every status update goes out as one Serializable/Parcelable UploadItem extra under a
     * caller-chosen action and key.
     */
    private void sendBroadcastItem(String action, String extra, UploadItem item) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, item);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 发布帖子
     */
    private void publishTask(final TaskInfoEntity task) {
        Param param = new Param("bbsforumpublish");
        // A non-empty taskSubId marks a reply: bbsforumid gets the sub id and replyid the task id;
        // otherwise the task id is sent as bbsforumid alone. For taskSubId "88" and taskId "501"
        // the request holds bbsforumid=88, replyid=501.
        if (!StringUtils.isNullOrEmpty(task.getTaskSubId())) {
            param.add("bbsforumid", task.getTaskSubId());
            param.add("replyid", task.getTaskId());
        } else {
            param.add("bbsforumid", task.getTaskId());
        }
        param.add("userid", task.getUserId());
        param.add("type", Integer.valueOf(task.getTasktype()));
        // A new handler per request carries its own task, so the callback knows which task's stack
        // and record to clean up.
        MyHandler myHandler = new MyHandler();
        myHandler.setTask(task);
        HttpHelper.send(null, UploadImgService.this, "", HttpConfig.RequestMode.SOAP, false, param.getParams(),
                PublishSetBean.class, false, 16389, myHandler);
    }

    /**
     * Receives the publish response; the task must be set before the request is sent, as the
     * failure paths need it to find and mark the record.
     */
    class MyHandler extends Handler {
        private TaskInfoEntity task = null;

        public void setTask(TaskInfoEntity task) {
            this.task = task;
        }

        @Override
        public void handleMessage(final Message msg) {
            // The response arrives as a NetStatus in msg.obj, with what 1 or 2 choosing the branch
            // below.
            NetStatus netStatus = (NetStatus) msg.obj;
            switch (msg.what) {
                case 1:
                    if (task != null) {
                        // The stack entry is dropped whatever the outcome, so a later start for
                        // this task is not blocked.
                        uploadStacks.remove(task.getTaskId() + "_" + task.getTasktype());
                    }
                    // Only info "500" is taken as a successful publish; any other info with what 1
                    // is handled as a failure.
                    if ("500".equals(netStatus.info)) {
                        OLog.d("test", "任务发布成功了");
                        PublishSetBean bean = (PublishSetBean) netStatus.object;
                        String taskId;
                        // The record is found again from the server's reply fields, using replyid
                        // for replies and bbsforumid for posts, the same way publishTask chose
                        // them.
                        if (!StringUtils.isNullOrEmpty(bean.replyid)) {
                            taskId = bean.replyid;
                        } else {
                            taskId = bean.bbsforumid;
                        }
                        TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this).queryObjByTaskId(
                                taskId, bean.userid, bean.type);
                        if (taskInfoEntity != null) {
                            OLog.d("test", "更改任务发布状态(删除该任务所有信息)");
                            // On success the task and all its image rows are deleted, so nothing
                            // remains to retry.
                            TaskInfoDB.getInstance(UploadImgService.this).delete(taskInfoEntity);
                            ImgUploadDB.getInstance(UploadImgService.this).deleteByTaskId(taskInfoEntity.getTaskId(),
                                    taskInfoEntity.getTasktype());
                        }
                        StringBuilder taskInfo = new StringBuilder();
                        taskInfo.append(getString(R.string.bbs_tips_task_success));
                        // The reward text is added only when points or experience is positive; for
                        // add_jifen 5 and add_empiric 0 it reads the success text, then ",获得了5"
                        // plus the points label and a space.
                        if (bean != null && (bean.add_jifen > 0 || bean.add_empiric > 0)) {
                            taskInfo.append(",获得了");
                            if (bean.add_jifen > 0) {
                                taskInfo.append(bean.add_jifen + Constant.TypeLable.POINTS + " ");
                            }
                            if (bean.add_empiric > 0) {
                                taskInfo.append(bean.add_empiric + getString(R.string.bbs_experience));
                            }
                        }
                        ViewInject.toast(taskInfo.toString());
                        // The success broadcast carries status 2 and the server bean, so receivers
                        // can use the published result.
                        UploadItem mItem = new UploadItem();
                        mItem.setUserId(bean.userid);
                        mItem.setType(bean.type);
                        if (!StringUtils.isNullOrEmpty(bean.replyid)) {
                            mItem.setTaskId(bean.replyid);
                        } else {
                            mItem.setTaskId(bean.bbsforumid);
                        }
                        mItem.setStatus(2);
                        mItem.setBean(bean);
                        sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK",
                                "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK_DATA", mItem);
                    } else {
                        OLog.d("test", "任务发布失败了");
                        // Here the failure path reuses the handler's own task, not the response,
                        // to find the record, marks it status 3 and broadcasts that.
                        if (task != null) {
                            uploadStacks.remove(task.getTaskId() + "_" + task.getTasktype());
                            TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this).queryObjByTaskId(task.getTaskId(),
                                    task.getUserId(), task.getTasktype());
                            if (taskInfoEntity != null) {
                                OLog.d("test", "更改任务发布状态");
                                taskInfoEntity.setTaskStatus(3);
                                TaskInfoDB.getInstance(UploadImgService.this).update(taskInfoEntity);
                                UploadItem mItem = new UploadItem();
                                mItem.setUserId(taskInfoEntity.getUserId());
                                mItem.setType(taskInfoEntity.getTasktype());
                                mItem.setTaskId(taskInfoEntity.getTaskId());
                                mItem.setStatus(3);
                                sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK",
                                        "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK_DATA", mItem);
                            }
                        }
                    }
                    break;
                // What 2 is handled as a failed publish, with the same cleanup, status 3 update
                // and broadcast as the non-"500" case.
                case 2:
                    OLog.d("test", "任务发布失败了");
                    if (task != null) {
                        uploadStacks.remove(task.getTaskId() + "_" + task.getTasktype());
                        TaskInfoEntity taskInfoEntity = TaskInfoDB.getInstance(UploadImgService.this).queryObjByTaskId(task.getTaskId(),
                                task.getUserId(), task.getTasktype());
                        if (taskInfoEntity != null) {
                            OLog.d("test", "更改任务发布状态");
                            taskInfoEntity.setTaskStatus(3);
                            TaskInfoDB.getInstance(UploadImgService.this).update(taskInfoEntity);
                            UploadItem mItem = new UploadItem();
                            mItem.setUserId(taskInfoEntity.getUserId());
                            mItem.setType(taskInfoEntity.getTasktype());
                            mItem.setTaskId(taskInfoEntity.getTaskId());
                            mItem.setStatus(3);
                            sendBroadcastItem("com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK",
                                    "com.ralnevio.tengxiantututongcheng.UploadImgService.ACTION_UPLOAD_TASK_DATA", mItem);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through start intents.
        return null;
    }


}
