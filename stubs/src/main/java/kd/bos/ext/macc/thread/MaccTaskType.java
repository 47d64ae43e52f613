// Stand-in for the platform type: kinds of background task.
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAL_REFRESHGROUPRECORD
}
