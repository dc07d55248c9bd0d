/*
 * Tests the enable operation of pbd_esdatasynctrigger for trigger 301, which works over ES config
 * 201 and entity pmm_ecprodaudit. An auto trigger gets an sch_job and an sch_schedule whose ids
 * are written back as job_define and job_schedule, and a later enable reuses them instead of
 * adding more. An event trigger gets one evt_event and one evt_subscription per listed operation,
 * plus a cache entry listing the event numbers. ENTITY ties the entity to app record pmm_app,
 * which becomes the event source.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Runs.find;
import static standin.Runs.run;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class SyncTriggerEnableTest {
    private static final String ENTITY = """
            "bos_devportal_bizapp": [{"id": "pmm_app", "number": "pmm"}],
            "bos_entityobject": [{"id": "pmm_ecprodaudit", "number": "pmm_ecprodaudit", "bizappid": "pmm_app"}],
            "pbd_esconfig": [{"id": 201, "number": "audit", "indexentity": "pmm_ecprodaudit"}]""";

    /**
     * The records argument goes between ENTITY and the trigger, so it is either empty or begins
     * with ",". The trigger argument supplies trigger 301's remaining fields.
     */
    private static JsonNode enable(String records, String trigger) throws Exception {
        return run("""
                {"records": {%s%s, "pbd_esdatasynctrigger": [{"id": 301, "number": "T1", "name": "同步", "handler": "kd.scm.pbd.SyncTask",
                  "esconfig": 201, %s}]}, "operation": {"entity": "pbd_esdatasynctrigger", "key": "enable", "ids": [301]}}"""
                .formatted(ENTITY, records, trigger));
    }

    @Test
    void autoTriggerGetsAnEnabledJobAndScheduleAndKeepsThemOnTheNextEnable() throws Exception {
        // With interval "4", the expected schedule below is every 15 minutes.
        JsonNode out = enable("", "\"trigger_type\": \"auto\", \"interval\": \"4\"");
        JsonNode trigger = find(out, "pbd_esdatasynctrigger", "id", "301");
        // The job is found through the id the enable wrote into job_define.
        JsonNode job = find(out, "sch_job", "id", trigger.path("job_define").asText());
        // The job number is "pbd_" plus the trigger number. The trigger id is passed both in
        // params JSON and as the first parameter entry.
        assertEquals("pbd_T1", job.path("number").asText());
        assertEquals("kd.scm.pbd.SyncTask", job.path("classname").asText());
        assertEquals("{\"trigger\":301}", job.path("params").asText());
        assertEquals("301", job.at("/entryentity/0/paramvalue").asText());
        assertEquals("1", job.path("enable").asText());
        // The job's taskclassname points at the sch_taskdefine record the enable created.
        assertEquals(job.path("taskclassname"), out.at("/records/sch_taskdefine/0/id"));
        JsonNode schedule = find(out, "sch_schedule", "id", trigger.path("job_schedule").asText());
        // The cron fires at minute 0 and then every 15 minutes, which matches repeatmode "mi" with
        // cyclenum 15.
        assertEquals("0 0/15 * * * ?", schedule.path("plan").asText());
        assertEquals("mi", schedule.path("repeatmode").asText());
        assertEquals(15, schedule.path("cyclenum").asInt());
        assertEquals("事件将于每15分钟重复", schedule.path("txtdesc").asText());
        assertEquals("1", schedule.path("enable").asText());

        // The first run's job and schedule are seeded and referenced from the trigger. Enabling
        // again must keep one of each, keep one schedule entry and keep job_define unchanged.
        JsonNode again = enable(", \"sch_job\": [%s], \"sch_schedule\": [%s]".formatted(job, schedule),
                "\"trigger_type\": \"auto\", \"interval\": \"4\", \"job_define\": %s, \"job_schedule\": %s"
                        .formatted(job.path("id"), schedule.path("id")));
        assertEquals(1, again.at("/records/sch_job").size());
        assertEquals(1, again.at("/records/sch_schedule").size());
        assertEquals(1, again.at("/records/sch_schedule/0/entryentity").size());
        assertEquals(job.path("id"), find(again, "pbd_esdatasynctrigger", "id", "301").path("job_define"));
    }

    @Test
    void weeklyTriggerRunsAtTheStartHourAndCustomCronsAreChecked() throws Exception {
        // For interval "w" the plan runs weekly at hour 14 from validated_time, and its minutes
        // are dropped.
        JsonNode weekly = enable("", "\"trigger_type\": \"auto\", \"interval\": \"w\", \"validated_time\": \"2026-01-05 14:30:00\"");
        JsonNode schedule = weekly.at("/records/sch_schedule/0");
        assertEquals("0 0 14 ? * MON", schedule.path("plan").asText());
        assertEquals("事件将于每周重复", schedule.path("txtdesc").asText());

        // Interval "0" takes the cron from the schedule field. Hour 25 is refused with a message
        // quoting the expression.
        JsonNode wrong = enable("", "\"trigger_type\": \"auto\", \"interval\": \"0\", \"schedule\": \"0 0 25 * * ?\"");
        assertFalse(wrong.at("/result/success").asBoolean());
        assertEquals("执行计划(cron表达式:0 0 25 * * ?)不合法,请检查是否编写正确。", wrong.at("/result/message").asText());
        // Without a schedule, interval "0" is refused with the empty-plan message.
        JsonNode empty = enable("", "\"trigger_type\": \"auto\", \"interval\": \"0\"");
        assertEquals("执行计划不允许为空。", empty.at("/result/message").asText());
        JsonNode custom = enable("", "\"trigger_type\": \"auto\", \"interval\": \"0\", \"schedule\": \"0 30 2 * * ?\"");
        // A valid custom cron is stored exactly as given.
        assertEquals("0 30 2 * * ?", custom.at("/records/sch_schedule/0/plan").asText());
    }

    @Test
    void eventTriggerGetsEventsAndSubscriptionsOnceEach() throws Exception {
        // In "save,,audit" the empty item is skipped, giving two events.
        JsonNode out = enable("", "\"trigger_type\": \"event\", \"events\": \"save,,audit\"");
        assertTrue(out.at("/result/success").asBoolean(), out.toString());
        // An event number is the entity plus "." plus the operation. Its name joins the trigger
        // name and the operation's name with "-", and its source is app pmm_app.
        JsonNode audit = find(out, "evt_event", "number", "pmm_ecprodaudit.audit");
        assertEquals("同步-审核", audit.path("name").asText());
        assertEquals("审核", audit.path("operation").asText());
        assertEquals("pmm_app", audit.path("source").asText());
        assertEquals("1", audit.path("enable").asText());
        assertEquals("同步-保存", find(out, "evt_event", "number", "pmm_ecprodaudit.save").path("name").asText());
        // A subscription number is the event number plus ".es". It points at its event and carries
        // the trigger's handler in serviceconfig.
        JsonNode subscription = find(out, "evt_subscription", "number", "pmm_ecprodaudit.audit.es");
        assertEquals(audit.path("id"), subscription.path("event"));
        assertTrue(subscription.path("serviceconfig").asText().contains("kd.scm.pbd.SyncTask"));
        assertEquals(2, out.at("/records/evt_subscription").size());
        // The workflow cache keeps the event numbers in the order listed.
        assertEquals("[\"pmm_ecprodaudit.save\",\"pmm_ecprodaudit.audit\"]",
                out.at("/cache/workflow/local.evt.cacheEvent.pmm_ecprodaudit").toString());

        // Enabling again with the first run's events and subscriptions seeded adds no new ones.
        JsonNode again = enable(", \"evt_event\": %s, \"evt_subscription\": %s".formatted(out.at("/records/evt_event"),
                out.at("/records/evt_subscription")), "\"trigger_type\": \"event\", \"events\": \"save,audit\"");
        assertEquals(2, again.at("/records/evt_event").size());
        assertEquals(2, again.at("/records/evt_subscription").size());
    }
}
