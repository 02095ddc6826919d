/*
 * Serializes runs of tasks that share a tag (the concrete subclass by default), so at most one run
 * per tag holds it while later calls wait in a shared FIFO queue. start either claims the tag and
 * runs with a ReleaseTagListener, or appends a QueuedCall. When a run finishes, that listener
 * releases the tag and has checkNext post to a lazily started handler thread, which starts a fresh
 * instance for the oldest waiting call with that tag. A queued call with a positive wait time gets
 * a timer thread that reports a timeout if the call is still waiting.
 */
package com.branelin.sdk.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.branelin.core.info.BranelinSDKError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 所有继承 SingleTask 类的任务都可以使用 SingleTask.runTask(SingleTask, StartInfo, long, FinishListener) 随时调用，
 * 它们的执行是可以进行排队处理的，直到入参 timeOut 所设定的最大等待时长，而BaseTask 不支持排队
 *
 * @param <StartInfo> onStart所需的入参
 * @param <FinishMessage> FinishListener 返回值的数据类型
 */
abstract public class SingleTask<StartInfo extends BaseTaskStartInfo, FinishMessage>
      extends BaseTask<StartInfo, FinishMessage> {
  /**
   * Snapshot of a deferred start: the tag it waits on, the class to instantiate when it is
   * dequeued, and the caller's arguments.
   */
  private static class QueuedCall {
    Class<? extends SingleTask> singleTag = null;
    Class<? extends SingleTask> taskClass = null;
    BaseTaskStartInfo startInfo;
    BaseTask.FinishListner listener;
    public QueuedCall(Class<? extends SingleTask> singleTag,
                      Class<? extends SingleTask> taskClass,
                      BaseTaskStartInfo startInfo,
                      BaseTask.FinishListner listener) {
      this.singleTag = singleTag;
      this.taskClass = taskClass;
      this.startInfo = startInfo;
      this.listener = listener;
    }

    public Class<? extends SingleTask> getTaskClass() {
      return this.taskClass;
    }
    public BaseTaskStartInfo getStartInfo() {
      return startInfo;
    }
    public BaseTask.FinishListner getListener() {
      return listener;
    }
    public Class<? extends SingleTask> getSingleTag() { return singleTag; }
  }

  /**
   * Wraps the caller's listener for a run that owns its tag.
   */
  static class ReleaseTagListener implements FinishListner {
    FinishListner listener = null;
    Class<? extends SingleTask> singleTag = null;
    public ReleaseTagListener(Class<? extends SingleTask> singleTag, FinishListner listener) {
      this.listener = listener;
      this.singleTag = singleTag;
    }
    @Override
    public void onFinish(TaskResult result) {
      // The tag is released and the next queued call scheduled before the caller's listener runs,
      // so the queue advances even if that listener throws.
      synchronized (singleTaskTagRunningList) {
        singleTaskTagRunningList.remove(singleTag);
      }
      checkNext(singleTag);
      if (listener != null) {
        listener.onFinish(result);
      }
    }
  }

  /**
   * Tags currently running. This list's monitor is also the lock for callInfos and for creating
   * the handler thread.
   */
  static List<Class<? extends SingleTask>> singleTaskTagRunningList = new ArrayList<Class<? extends SingleTask>>();
  /**
   * Waiting calls in arrival order. add appends and the handler scans from the head, so the oldest
   * call for a tag runs first.
   */
  static LinkedList<QueuedCall> callInfos = new LinkedList<QueuedCall>();
  static Handler looperHandler = null;
  static HandlerThread handlerThread = null;
  private static void checkNext(Class<? extends SingleTask> singleTag) {
    // Double-checked creation: the thread is rebuilt if it was never started or has died, and the
    // second check under the lock stops two callers from starting two threads.
    if (handlerThread == null || !handlerThread.isAlive()) {
      synchronized (singleTaskTagRunningList) {
        if (handlerThread == null || !handlerThread.isAlive()) {
          handlerThread = new HandlerThread("SingleTaskThread");
          handlerThread.start();
          looperHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
              super.handleMessage(msg);
              if (msg.what == 0) {
                QueuedCall deleteInfo = null;
                synchronized (singleTaskTagRunningList) {
                  for (QueuedCall ci : callInfos) {
                    // Tags are compared by Class identity; msg.obj carries the tag that was just
                    // released.
                    if (ci.getSingleTag() == msg.obj) {
                      deleteInfo = ci;
                      break;
                    }
                  }
                  // If no call is waiting on this tag, the message does nothing.
                  if (deleteInfo != null){
                    callInfos.remove(deleteInfo);
                  }
                }
                if (deleteInfo != null) {
                  // BaseTask.runTask creates a new instance and calls its overridden start, which
                  // claims the tag again. The new instance keeps a waitTime of 0.
                  BaseTask.runTask(deleteInfo.getTaskClass(), deleteInfo.getStartInfo(), deleteInfo.getListener());
                }
              }
            }
          };
        }
      }
    }
    // A null tag only ensures the thread exists, without posting a message.
    if (singleTag != null) {
      looperHandler.sendMessage(looperHandler.obtainMessage(0, singleTag));
    }
  }

  /**
   * SingleTask子类不能有除了default以外的构造函数 (public SingleTask() {})
   * @param kls SingleTask子类的类型
   * @param info 任务参数
   * @param timeOut 等待任务结束的最大时长（毫秒）
   * @param listener 按照FinishListener的范本实现回收结果
   * @param <StartInfo> onStart所需的入参
   * @param <FinishMessage> FinishListener 返回值的数据类型
   * @param <Task> SingleTask子类
   */
  public static <StartInfo extends BaseTaskStartInfo, FinishMessage, Task extends SingleTask<StartInfo, FinishMessage>>
    void runTask(Class<Task> kls, StartInfo info, long timeOut, FinishListner<FinishMessage> listener) {
    try {
      Task task = kls.newInstance();
      // waitTime has to be set before start, because start reads it to decide whether to arm the
      // timeout.
      task.setWaitTime(timeOut);
      task.start(info, listener);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    }
  }

  /**
   * Subclasses can override this so that different task classes share one queue. The class itself
   * is still what gets instantiated when a call is dequeued.
   */
  protected Class<? extends SingleTask> getSingleTag() {
    return this.getClass();
  }

  /**
   * Zero, the default, means a queued call waits with no timeout.
   */
  long waitTime = 0;

  /**
   * 此方法可以设置本次任务排队的最大等待时长，超时则从队列中移除并通过 FinishListener 返回错误
   * @param ms 毫秒
   * @return 当前任务
   */
  protected SingleTask setWaitTime(long ms) {
    this.waitTime = ms;
    return this;
  }

  @Override
  public void start(final StartInfo info, final FinishListner listener) {
    ReleaseTagListener startListener = null;
    final QueuedCall callInfo;
    synchronized (singleTaskTagRunningList) {
      // The check and the insert happen under one lock, so two callers cannot both claim the same
      // free tag.
      if (singleTaskTagRunningList.contains(getSingleTag())) {
        callInfo = new QueuedCall(getSingleTag(), this.getClass(), info, listener);
        callInfos.add(callInfo);
      } else {
        callInfo = null;
        startListener = new ReleaseTagListener(getSingleTag(), listener);
        singleTaskTagRunningList.add(getSingleTag());
      }
    }
    if (startListener != null) { // 开始task
      super.start(info, startListener);
    } else if (callInfo != null && waitTime > 0) { // task 被加入队列，并设置了 waitTime
      new Thread(new Runnable() { // 在子线程中计时，超时后返回错误
        @Override
        public void run() {
          try {
            // An interrupt ends the wait early, and the removal check below still runs.
            Thread.sleep(waitTime);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // 时间已到，在队列中则删除，然后返回错误，不在队列中，说明已完结或已运行
          QueuedCall deleteInfo = null;
          // Matching is by reference to this exact call, so other queued calls with the same tag
          // are untouched. Example: with waitTime 5000, if the running task finishes after 3000
          // ms, this call is dequeued and started, so at 5000 ms nothing is found and no error is
          // sent.
          synchronized (singleTaskTagRunningList) {
            for (QueuedCall ci : callInfos) {
              if (ci == callInfo) {
                deleteInfo = callInfo;
                break;
              }
            }
            if (deleteInfo != null){
              callInfos.remove(deleteInfo);
            }
          }
          if (deleteInfo != null) {
            // CallbackHelper delivers the failure on the main thread, the same way normal results
            // arrive.
            new CallbackHelper(deleteInfo.getListener())
                .fail(BranelinSDKError.newBuilder(3).setMessage("SingleTaskTimeOut").setDomain("SDKErrorDomainSDKClient").build());
          }
        }
      }).start();
    }
  }
}
