package com.cyderix.common.http.entityhandler;

/**
 * outer callBack when transfering entity data to net.
 * 
 */
public interface EntityCallBack {

    /**
     * call back to view.
     * 
     * @param count
     *            data count.
     * @param current
     *            current transfered data.
     * @param done
     *            boolean,that data transfered is finished.
     */
    public void callBack(long count, long current, boolean done);
}
