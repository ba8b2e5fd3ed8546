package com.cyvotia.core;

/**
 * Receives the work of a Task: BackgroundRunner hands its task to the task's listener.
 */
public interface Listener
{
    public void onTask(Task task);
}
