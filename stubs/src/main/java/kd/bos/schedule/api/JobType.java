// Stand-in for the platform's kd.bos.schedule.api.JobType (kind of a background job).
package kd.bos.schedule.api;

public enum JobType {
    BIZ, REALTIME, SYSTEM;

    /**
     * The job type of that upper-case name; an unknown name is refused.
     */
    public static JobType getJobType(String name) {
        return JobType.valueOf(name);
    }
}
