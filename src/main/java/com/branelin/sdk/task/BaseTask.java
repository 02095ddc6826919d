package com.branelin.sdk.task;

import com.base.IPublic;
import com.base.util.ThreadUtil;
import com.branelin.core.BranelinSDKEvents;
import com.branelin.core.BranelinSDKModuleInfo;
import com.branelin.core.info.BranelinSDKError;

import java.util.HashMap;

/**
 * BaseTask 可以通过start方法开始任务，通过FinishListener回调结果
 * 可以通过 BaseTask.runTask(BaseTask, StartInfo, FinishListener) 随时直接调用
 *
 * @param <StartInfo> onStart所需的入参
 * @param <FinishMessage> FinishListener 返回值的数据类型
 */
public abstract class BaseTask<StartInfo extends BaseTaskStartInfo, FinishMessage> implements IPublic {


  /**
   * BaseTask 子类不能有除了default以外的构造函数 (public BaseTask() {})
   * @param kls  BaseTask子类Class
   * @param info 入参
   * @param listener 回调
   * @param <StartInfo> onStart所需的入参
   * @param <FinishMessage> FinishListener 返回值的数据类型
   * @param <Task> BaseTask子类
   */
  public static <StartInfo extends BaseTaskStartInfo, FinishMessage, Task extends BaseTask<StartInfo, FinishMessage>>
  void runTask(Class<Task> kls, StartInfo info, FinishListner<FinishMessage> listener) {
    // The class needs an accessible no-arg constructor. Reflection failures are only printed and
    // the listener is never called. Exceptions thrown by the constructor itself propagate.
    try {
      Task task = kls.newInstance();
      task.start(info, listener);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    }
  }

  /**
   * start 的回调监听
   * @param <FinishMessage> FinishListener 返回值的数据类型
   */
  public interface FinishListner<FinishMessage> {
    /**
     * @param result 任务结果
     */
    void onFinish(TaskResult<FinishMessage> result);
  }

  protected abstract void onStart(StartInfo info, CallbackHelper helper);

  /**
   * @param info 参数
   * @param listener start的回调监听
   */
  public void start(final StartInfo info, final FinishListner listener) {
    // A null task name skips the start event but the task still runs.
    if (getTaskName() != null) {
      BranelinSDKEvents.logSDKInfo("SDK_taskStart", new HashMap<String, String>() {{
        put("taskName", getTaskName());
      }}, new BranelinSDKModuleInfo("sdk", "task") );
    }
    // onStart always runs on the main thread, possibly after start has already returned.
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        onStart(info, new CallbackHelper(listener));
      }
    });
  }

  public abstract String getTaskName();

  /**
   * 调用 fail/ succeed 结束任务，内嵌的类可以访问外嵌类的非静态方法
   */
  public class CallbackHelper {
    FinishListner<FinishMessage> listener = null;
    public CallbackHelper(FinishListner<FinishMessage> listener) {
      this.listener = listener;
    }
    /**
     * Delivered on the main thread. The listener is cleared after the first delivery, so any later
     * fail or succeed is dropped.
     */
    private void deliver(final TaskResult<FinishMessage> result) {
      ThreadUtil.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          if (listener != null) {
            listener.onFinish(result);
          }
          listener = null;
        }
      });
    }
    public void fail(BranelinSDKError info) {
      deliver(new TaskResult<FinishMessage>(info));
    }
    public void succeed(FinishMessage message) {
      deliver(new TaskResult<FinishMessage>(message));
    }
  }
}
