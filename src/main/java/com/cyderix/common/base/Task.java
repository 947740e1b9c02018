/*
 * Runs one HTTP request through MarsHttp and passes its lifecycle on to an owner as IEvent op
 * codes. execute() treats mData as the URL and keeps the returned AsyncTask so that cancel and
 * isCanceled can use it. Each AjaxCallBack override first stores its data (progress, body or
 * error) in fields and then calls handleTask, which casts the owner to IEventHandler. reset()
 * clears the error, the progress and the request and client handles, but keeps the data, params,
 * type, owner and last response.
 */
package com.cyderix.common.base;

import android.text.TextUtils;

import com.cyderix.common.MarsHttp;
import com.cyderix.common.core.AsyncTask;
import com.cyderix.common.http.AjaxCallBack;
import com.cyderix.common.http.AjaxParams;
import com.cyderix.common.utils.TcConstant;

public class Task extends AjaxCallBack<String> {
    /**
     * Task数据 primary data object desc
     */
    protected Object mData;

    /**
     * 任务参数
     */
    protected AjaxParams mParam;

    protected String mType;
    /**
     * 所有者
     */
    protected Object mOwner;
    /**
     * 请求返回结果
     */
    protected Object mResponseResult;

    private Throwable mThrowable;

    private int errorNo = -1;

    private String strMsg;

    private long count;

    private long current;

    /**
     * 异步任务
     */
    private AsyncTask mAsyncTask = null;

    private MarsHttp mMarsHttp;

    protected Object srcElement;

    public Task(String taskData) {
        // Leaves param and owner null, so callbacks reach no one until setOwner is called.
        this(null, taskData, null, null);
    }

    public Task(Object srcElement, String taskData, AjaxParams param) {
        this(srcElement, taskData, param, null);
    }

    public Task(Object srcElement, Object taskData, AjaxParams param) {
        this(srcElement, taskData, param, null);
    }

    public Task(Object srcElement, Object taskData, AjaxParams param, Object taskOwner) {
        this.srcElement = srcElement;
        this.mData = taskData;
        this.mParam = param;
        this.mOwner = taskOwner;
        reset();
    }

    public void reset() {
        mThrowable = null;
        errorNo = -1;
        strMsg = null;
        count = 0;
        current = 0;
        mAsyncTask = null;
        mMarsHttp = null;
    }

    public Object getResponseResult() {
        return mResponseResult;
    }

    public void setResponseResult(Object mResponseResult) {
        this.mResponseResult = mResponseResult;
    }

    public Object getSrcElement() {
        return srcElement;
    }

    public void setOwner(Object taskOwner) {
        mOwner = taskOwner;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    /**
     * 执行过程中产生的Throwable 如果处理成功 返回空
     */
    public Throwable getThrowable() {
        return mThrowable;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public String getStrMsg() {
        return strMsg;
    }

    /**
     * 服务器返回的文件总长度
     */
    public long getCount() {
        return count;
    }

    /**
     * 服务器返回的文件当前长度
     */
    public long getCurrent() {
        return current;
    }

    /**
     * 执行任务
     */
    public void execute() {
        // Data that is not a String, null included, fails at once with errorNo 0 and no throwable,
        // and no network call is made.
        if (mData != null && mData instanceof String) {
            if (mMarsHttp == null) {
                mMarsHttp = new MarsHttp();
            }
            // Any non-empty type other than TcConstant.HTTP_GET sends a POST; an empty or null
            // type falls back to GET.
            if (!TextUtils.isEmpty(mType) && !TcConstant.HTTP_GET.equals(mType)) {
                mAsyncTask = mMarsHttp.post(mData.toString(), mParam, this);
            }
            else {
                mAsyncTask = mMarsHttp.get(mData.toString(), mParam, this);
            }
        }
        else {
            this.onFailure(null, 0, "请添加网络访问地址");
        }
    }

    /**
     * 取消任务 通知发起者
     */
    public void cancel(boolean needNotice) {
        // Does nothing if no request is running or it was already cancelled; the owner is notified
        // before reset clears the error and progress fields.
        if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
            if (needNotice) {
                callback(IEvent.OP_CANCEL);
            }
            reset();
        }
    }

    public boolean isCanceled() {
        // Also true before execute and after a failure or a cancel, since both drop mAsyncTask;
        // after a success the handle stays set and this returns false.
        return mAsyncTask == null || mAsyncTask.isCancelled();
    }

    /**
     * 所有事件都是callback 通知
     */
    private void callback(int op) {
        if (mOwner != null) {
            ((IEventHandler)mOwner).handleTask(this, op);
        }
    }

    /**
     * 实现请求处理，处理HTTP完成回调
     */
    @Override
    public void onStart() {
        callback(IEvent.OP_START);
    }

    @Override
    public void onLoading(long count, long current) {
        // Stored before the callback so the owner's handleTask can read them through getCount and
        // getCurrent.
        this.count = count;
        this.current = current;
        callback(IEvent.OP_ING);
    }

    @Override
    public void onSuccess(String t) {
        mResponseResult = t;
        callback(IEvent.OP_SUCCESS);
    }

    /**
     * 错误
     */
    @Override
    public void onFailure(Throwable t, int errorNo, String strMsg) {
        // The error fields are set before the owner is notified, and the request handle is
        // cancelled and dropped only after that.
        this.mThrowable = t;
        this.errorNo = errorNo;
        this.strMsg = strMsg;
        callback(IEvent.OP_FAIL);

        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }
}
