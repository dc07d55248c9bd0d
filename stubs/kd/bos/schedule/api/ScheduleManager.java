package kd.bos.schedule.api;

/**
 * Stand-in of the host platform's schedule service: it enables stored jobs and schedules.
 */
public interface ScheduleManager {
    void enableJob(String jobId);

    void enableSchedule(String scheduleId);
}
