package com.cyvotia.core;

/**
   Object to be enqueued and processed by a CommandThread
*/
public class Task
{
    public int kind = 0;
    /**
     * state and flags are volatile, so a write from one thread is visible to another; the other
     * fields are not volatile.
     */
    public volatile int state = 0;
    public volatile int flags = 0;
    public int priority = 0;
    public String name = null;
    public String label = null;
    public long timestamp = 0;
    public Task parent = null;
    public Task[] children = null;
    public Listener listener = null;

    /**
     * These are static but not final, so they can be reassigned at run time and cannot be used as
     * switch case labels.
     */
    public static int KIND_DEFAULT = 0;
    /**
     * CommandThread.run reads only the ACTIVATE, DEACTIVATE and STOP kinds.
     */
    public static int KIND_ACTIVATE = 1;
    public static int KIND_DEACTIVATE = 2;
    public static int KIND_STOP = 3;
    public static int KIND_SLOT_4 = 4;
    public static int KIND_SLOT_5 = 5;
    public static int KIND_SLOT_6 = 6;
    public static int KIND_SLOT_7 = 7;
    public static int KIND_SLOT_8 = 8;
    public static int KIND_SLOT_9 = 9;
    public static int KIND_SLOT_10 = 10;
    public static int KIND_SLOT_11 = 11;
    public static int KIND_SLOT_12 = 12;
    public static int KIND_SLOT_13 = 13;
    public static int KIND_SLOT_14 = 14;
    public static int KIND_SLOT_15 = 15;
    public static int KIND_SLOT_16 = 16;
    public static int KIND_SLOT_17 = 17;
    public static int KIND_SLOT_18 = 18;
    public static int KIND_SLOT_19 = 19;
    public static int KIND_SLOT_20 = 20;
    public static int KIND_SLOT_21 = 21;
    public static int KIND_SLOT_22 = 22;
    public static int KIND_SLOT_23 = 23;
    public static int KIND_SLOT_24 = 24;
    public static int KIND_SLOT_25 = 25;
    public static int KIND_SLOT_26 = 26;
    public static int KIND_SLOT_27 = 27;
    public static int KIND_SLOT_28 = 28;
    public static int KIND_SLOT_29 = 29;

    public static int FLAG_NONE = 0;
    public static int FLAG_FIRST = 1;
    public static int FLAG_SECOND = 2;

    public static int LEVEL_NONE = 0;

    // The kinds as their senders name them: load/attach/detach (MainControl2), reset (models),
    // centring and calibration (GamePadControl), smoke (ModelJme). KIND_ADD hands over a model that
    // is already loaded, so MainControl2 attaches it without loading it again.
    public static int KIND_LOAD = KIND_SLOT_7;
    public static int KIND_ADD = KIND_SLOT_10;
    public static int KIND_REMOVE = KIND_SLOT_11;
    public static int RESET = KIND_SLOT_14;
    public static int KIND_RESET = KIND_SLOT_14;
    public static int TYPE_HELPER = KIND_SLOT_14;
    public static int KIND_UPRIGHT = KIND_SLOT_13;
    public static int VIEW_RESET = KIND_SLOT_13;
    public static int CALIBRATE = KIND_SLOT_25;
    public static int TYPE_ACTIVATE = KIND_ACTIVATE;
    public static int SMOKE_ON = KIND_SLOT_15;
    public static int SMOKE_OFF = KIND_SLOT_16;

    /** priority of a task whose listener failed */
    public static int PRIORITY_FAILED = -1;

    /**
     * KIND_NONE is -1, outside the 0 to 29 range of the other kinds.
     */
    public static int KIND_NONE = -1;

    // a counter field
    private int count = 0;
    
    /**
     * A task built without a kind uses KIND_DEFAULT.
     */
    public Task()
    {
	this.kind = KIND_DEFAULT;
    }

    public Task(int k)
    {
	this.kind = k;
    }

    /** increment counter */
    public synchronized void increment()
    {
	// The counter is synchronized on the task itself, so increments from several threads are not
	// lost.
	count++;
    }

    /** get counter value */
    public synchronized int getCount()
    {
	return count;
    }
    
}
