package com.cyderix.common.http;

/**
 * http 请求回调 所有方法都在主线程调用
 * onStart 在请求之前, 然后 onSuccess 或 onFailure 二者之一
 */
public abstract class AjaxCallBack<T> {

    /**
     * 请求开始之前
     */
    public void onStart() {
    }

    /**
     * 进度
     * 
     * @param count
     *            总长度
     * @param current
     *            当前长度
     */
    public void onLoading(long count, long current) {
    }

    /**
     * 请求成功
     */
    public void onSuccess(T t) {
    }

    /**
     * 请求失败
     * 
     * @param t
     *            异常 可能为空
     * @param errorNo
     *            错误码 http 状态码或 TcConstant.ERROR_*
     * @param strMsg
     *            可显示给用户的错误信息
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
