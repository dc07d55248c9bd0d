package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.api.ScheduleManager;

/**
 * Stand-in of the host platform's schedule service over the in-memory store: enabling marks the
 * stored sch_job or sch_schedule enabled. Nothing is run on time.
 */
public class StoreScheduleManager implements ScheduleManager {
    @Override
    public void enableJob(String jobId) {
        enable("sch_job", jobId);
    }

    @Override
    public void enableSchedule(String scheduleId) {
        enable("sch_schedule", scheduleId);
    }

    private void enable(String entity, String id) {
        DynamicObject record = MemoryStore.find(entity, id);
        if (record == null) {
            throw new KDBizException("no " + entity + " record with id " + id);
        }
        record.set("enable", "1");
        MemoryStore.put(record);
    }
}
