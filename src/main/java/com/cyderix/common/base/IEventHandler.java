/*
 * Callback contract that Task calls with itself and an IEvent op code for each step of a request's
 * lifecycle.
 */
package com.cyderix.common.base;

public interface IEventHandler {
    void handleTask(Task task, int op);
}
