/*
 * Enables data-sync triggers inside an operation: before the transaction each trigger is handled
 * by its trigger_type. An "auto" trigger gets a task definition, a scheduled job and a schedule,
 * which are saved or updated, enabled and then linked back onto the trigger. An "event" trigger
 * gets one platform event and one event subscription per operation listed in its events field, for
 * the index entity of its esconfig. Event numbers take the form indexEntityKey + "." + operation.
 * The existence checks shrink that list in place, so only missing events or subscriptions are
 * saved. Every save goes through getOperationOption and CommonUtil.check.
 */
package kd.scm.pbd.opplugin;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MetaDataUtil;

import org.quartz.CronExpression;

public final class PbdEsDataSyncTriggerEnableOp extends AbstractOperationServicePlugIn {

    /**
     * Primary key written into the service field of each new subscription, paired with the
     * servicenumber executePlugin.
     */
    private static final long SERVICE_EXECUTE_PLUGIN = 904236026388547584L;

    private static final Log log = LogFactory.getLog(PbdEsDataSyncTriggerEnableOp.class.getName());

    private static final String TRIGGER_TYPE = "trigger_type";

    private static final String TYPE_EVENT = "event";

    private static final String ENTITY_SCH_SCHEDULE = "sch_schedule";

    private static final String STATUS = "status";

    private static final String ENTITY_SCH_JOB = "sch_job";

    private static final String TRIGGER = "trigger";

    private static final String NUMBER = "number";

    private static final String REPEATMODE = "repeatmode";

    private static final String JOB_DEFINE = "job_define";

    private static final String TXTDESC = "txtdesc";

    private static final String PBD_DATA_SYNC_TASK = "PBD_DATA_SYNC_TASK";

    private static final String ENTITY_SCH_TASKDEFINE = "sch_taskdefine";

    private static final String CYCLENUM = "cyclenum";

    private static final String SUFFIX_ES = ".es";

    private static final String EVT_SUBSCRIPTION = "evt_subscription";

    private static final String SPLIT = "-";

    private static final String EVT_EVENT = "evt_event";

    private static final String EXECUTE_PLUGIN = "executePlugin";

    private static final String PREFIX_PBD = "pbd_";

    private static final String BIZ = "BIZ";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every trigger field read later in this class is listed here so the operation loads it
        // onto the data entities.
        e.getFieldKeys().add(TRIGGER_TYPE);
        e.getFieldKeys().add(TYPE_EVENT);
        e.getFieldKeys().add(JOB_DEFINE);
        e.getFieldKeys().add(NUMBER);
        e.getFieldKeys().add("job_schedule");

        e.getFieldKeys().add("interval");
        e.getFieldKeys().add("schedule");
        e.getFieldKeys().add("expired_time");
        e.getFieldKeys().add("expired_time");
        e.getFieldKeys().add("exe_job_user");
        e.getFieldKeys().add("validated_time");

        // esconfig, events and handler feed the event branch; handler is also written as the class
        // name into jobs, task definitions and subscription configs.
        e.getFieldKeys().add("esconfig");
        e.getFieldKeys().add("events");
        e.getFieldKeys().add("handler");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the operation's transaction, so the jobs, schedules, events and
        // subscriptions are saved through their own operations first.
        submit(e.getDataEntities());
    }

    private void submit(DynamicObject[] triggers) {
        // A trigger_type other than "auto" or "event" is skipped without error.
        for (DynamicObject trigger : triggers) {
            if ("auto".equals(trigger.get(TRIGGER_TYPE))) {// 定时触发
                createJobSchedule(trigger);
            } else if (TYPE_EVENT.equals(trigger.get(TRIGGER_TYPE))) {// 事件触发
                attachEvents(trigger);
            }
        }

    }

    /**
     * Events must be saved before subscriptions, because createEventSubscription looks up event
     * ids by number; a missing event would leave the subscription's event field null.
     */
    private void attachEvents(DynamicObject trigger) {
        // step1:创建事件
        createEvent(trigger);
        // step2:创建事件订阅
        createEventSubscription(trigger);

    }

    private void createEventSubscription(DynamicObject trigger) {
        DynamicObject esConfigDyn = trigger.getDynamicObject("esconfig");
        DynamicObject indexEntityDyn = esConfigDyn.getDynamicObject("indexentity");
        String indexEntityKey = indexEntityDyn.getString(NUMBER);
        // isEventSubscriptionExistAndRemove removes found entries from this list in place, so
        // afterwards it holds only the events whose subscription is still missing.
        List<String> eventNumberList = getEventNumberList(trigger, indexEntityKey);
        // 1、不存在则新建,已存在不处理
        if (isEventSubscriptionExistAndRemove(eventNumberList)) {
            return;
        }
        List<ComboItem> opreateComboItemList = MetaDataUtil.getOpreateComboItemList(indexEntityKey);
        MainEntityType eventSubscriptionEntityType = EntityMetadataCache.getDataEntityType(EVT_SUBSCRIPTION);
        List<DynamicObject> newEventSubscriptionDyns = new ArrayList<>(eventNumberList.size());
        // Uses a fresh, untrimmed number list, so every event id saved by createEvent can be found
        // here.
        Map<String, Long> eventNumberToEventIdMap = getEventNumberToEventIdMap(trigger, indexEntityKey);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
        // 2、不存在则新建,已存在不处理,存在缺失的事件订阅补齐
        for (String eventNumber : eventNumberList) {
            DynamicObject newEventSubscriptionDyn =
                    BusinessDataServiceHelper.newDynamicObject(EVT_SUBSCRIPTION);
            // Fills in the entity type's default values before the specific fields are set.
            newEventSubscriptionDyn = (DynamicObject) ParameterUtils.createDefaultEntity(eventSubscriptionEntityType,
                    newEventSubscriptionDyn);
            newEventSubscriptionDyn.set("event", eventNumberToEventIdMap.get(eventNumber));
            newEventSubscriptionDyn.set("eventnumber", eventNumber);
            // For example, "idx.save" becomes "idx.save.es", which is the number the existence
            // check searches for.
            newEventSubscriptionDyn.set(NUMBER, eventNumber + SUFFIX_ES);
            newEventSubscriptionDyn.set("service", SERVICE_EXECUTE_PLUGIN);
            newEventSubscriptionDyn.set("servicenumber", EXECUTE_PLUGIN);
            // Nested JSON with the inner object escaped as a string; for handler "a.B" the inner
            // value reads {"appid":"pbd","class":"a.B"}.
            newEventSubscriptionDyn.set("serviceconfig",
                    "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"pbd\\\",\\\"class\\\":\\\""
                            + trigger.getString("handler") + "\\\"}\"}");
            for (ComboItem comboItem : opreateComboItemList) {
                // The text after the first dot is the operation key, e.g. "save" in "idx.save";
                // the name "TriggerName-Caption" is set only when a combo item matches, else it
                // keeps its default.
                if (comboItem.getValue().equals(eventNumber.split("\\.")[1])) {
                    newEventSubscriptionDyn
                            .set("name", trigger.getString("name") + SPLIT + comboItem.getCaption().getLocaleValue());
                }
            }
            newEventSubscriptionDyns.add(newEventSubscriptionDyn);
            // add the event number to the shared event cache
            cache(indexEntityKey, cache, eventNumber);
        }
        // All missing subscriptions are saved in a single call.
        CommonUtil.check(OperationServiceHelper.executeOperate("save", EVT_SUBSCRIPTION,
                newEventSubscriptionDyns.toArray(new DynamicObject[] {}), getOperationOption()));
    }

    private void cache(String indexEntityKey, DistributeSessionlessCache cache, String eventNumber) {
        // For entity "idx" the set key is "<accountId>.evt.cacheEvent.idx"; Integer.MAX_VALUE is
        // passed as the timeout.
        cache.addToSet(RequestContext.get().getAccountId() + ".evt.cacheEvent." + indexEntityKey,
                new String[] {eventNumber}, Integer.MAX_VALUE);
    }

    private Map<String, Long> getEventNumberToEventIdMap(DynamicObject trigger, String indexEntityKey) {
        Map<String, Long> res = new HashMap<>();
        List<String> eventNumberList = getEventNumberList(trigger, indexEntityKey);
        // One query over all of the trigger's event numbers; any number with no saved event is
        // simply absent from the map.
        DynamicObjectCollection eventDyns =
                QueryServiceHelper.query(EVT_EVENT, "id,number,numberview", new QFilter[] {new QFilter(NUMBER,
                        "in", eventNumberList)});
        for (DynamicObject eventDyn : eventDyns) {
            res.put(eventDyn.getString(NUMBER), eventDyn.getLong("id"));
        }
        return res;
    }

    /**
     * Mutates the caller's list: after the call it contains only numbers whose "<number>.es"
     * subscription was not found.
     */
    private boolean isEventSubscriptionExistAndRemove(List<String> eventSbuscriptionNumberList) {
        List<String> esEventSbuscriptionNumberList = new ArrayList<>(eventSbuscriptionNumberList.size());
        for (String eventSbuscriptionNumber : eventSbuscriptionNumberList) {
            esEventSbuscriptionNumberList.add(eventSbuscriptionNumber + SUFFIX_ES);
        }
        DynamicObjectCollection eventSubscriptionDyns = QueryServiceHelper.query(EVT_SUBSCRIPTION, NUMBER,
                new QFilter[] {new QFilter(NUMBER, "in", esEventSbuscriptionNumberList)});
        for (DynamicObject eventSubscriptionDyn : eventSubscriptionDyns) {
            // A subscription "idx.save.es" removes the entry "idx.save".
            eventSbuscriptionNumberList.removeIf(eventSbuscriptionNumber -> StringUtils
                    .equals(eventSbuscriptionNumber + SUFFIX_ES, eventSubscriptionDyn.getString(NUMBER)));
        }
        return eventSbuscriptionNumberList.isEmpty();
    }

    private void createEvent(DynamicObject trigger) {
        DynamicObject esConfigDyn = trigger.getDynamicObject("esconfig");
        DynamicObject indexEntityDyn = esConfigDyn.getDynamicObject("indexentity");
        String indexEntityKey = indexEntityDyn.getString(NUMBER);
        // isEventExist trims this list in place to the events that do not exist yet, so only those
        // are built below.
        List<String> eventNumberList = getEventNumberList(trigger, indexEntityKey);
        // 1、不存在则新建,已存在不处理
        if (isEventExist(eventNumberList)) {
            return;
        }
        List<ComboItem> opreateComboItemList = MetaDataUtil.getOpreateComboItemList(indexEntityKey);
        MainEntityType eventEntityType = EntityMetadataCache.getDataEntityType(EVT_EVENT);
        List<DynamicObject> newEventDyns = new ArrayList<>(eventNumberList.size());
        // Reloads the full entity object by primary key, because the index entity reference does
        // not carry bizappid, which is read below as the event source.
        indexEntityDyn =
                BusinessDataServiceHelper.loadSingleFromCache(indexEntityDyn.getPkValue(),
                        "bos_entityobject");
        // 2、不存在则新建,已存在不处理,存在缺失的事件补齐
        for (String eventNumber : eventNumberList) {
            DynamicObject newEventDyn =
                    BusinessDataServiceHelper.newDynamicObject(EVT_EVENT);
            // 自动填充默认值
            newEventDyn = (DynamicObject) ParameterUtils.createDefaultEntity(eventEntityType, newEventDyn);
            newEventDyn.set(NUMBER, eventNumber);
            newEventDyn.set("type", "cosmic");
            newEventDyn.set("entity", indexEntityDyn.get("id"));
            newEventDyn.set("source", indexEntityDyn.getDynamicObject("bizappid").getPkValue());
            // numberview carries the same ".es" suffix as the subscription numbers.
            newEventDyn.set("numberview", eventNumber + SUFFIX_ES);
            newEventDyn.set("description",
                    ResManager.loadKDString("此事件由SRM后台自动创建，如果需要订阅该事件，请先到全文检索数据同步方案禁用关联方案再创建该事件定义，注意事件编码不要和自动创建的一样。",
                            "PbdEsDataSyncTriggerEnableOp_0", "scm-pbd-opplugin", new Object[0]));
            for (ComboItem comboItem : opreateComboItemList) {
                // Sets both the operation caption and the "TriggerName-Caption" name only when the
                // operation key matches a combo item.
                if (comboItem.getValue().equals(eventNumber.split("\\.")[1])) {
                    newEventDyn.set("operation", comboItem.getCaption().getLocaleValue());
                    newEventDyn.set("name", trigger.getString("name") + SPLIT + comboItem.getCaption().getLocaleValue());
                }
            }
            newEventDyns.add(newEventDyn);
        }
        CommonUtil.check(OperationServiceHelper.executeOperate("save", EVT_EVENT,
                newEventDyns.toArray(new DynamicObject[] {}), getOperationOption()));
    }

    /**
     * For events "save,audit," and entity "idx" this returns ["idx.save", "idx.audit"]; blank
     * pieces are dropped, and an empty events string gives an empty list.
     */
    private List<String> getEventNumberList(DynamicObject trigger, String indexEntityKey) {
        String events = trigger.getString("events");
        List<String> eventNumberList = new ArrayList<>();
        for (String event : events.split(",")) {
            if (StringUtils.isNotBlank(event)) {
                eventNumberList.add(indexEntityKey + "." + event);
            }
        }
        return eventNumberList;
    }

    /**
     * Removes each found number from the passed list and reports whether none are left; an empty
     * list returns true at once.
     */
    private boolean isEventExist(List<String> eventNumberList) {
        DynamicObjectCollection eventDyns =
                QueryServiceHelper.query(EVT_EVENT, "id,number,numberview", new QFilter[] {new QFilter(NUMBER,
                        "in", eventNumberList)});
        for (DynamicObject eventDyn : eventDyns) {
            eventNumberList.removeIf(eventNumber -> StringUtils.equals(eventNumber, eventDyn.getString(NUMBER)));
        }
        return eventNumberList.isEmpty();
    }

    /**
     * The order is fixed: the job must exist before the schedule that references it, and both are
     * saved before they are enabled.
     */
    private void createJobSchedule(DynamicObject trigger) {
        // 创建调度作业
        DynamicObject job = createJob(trigger);
        // 创建任务调度
        DynamicObject schedule = createSchedule(trigger, job);
        // 启用作业和调度
        ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.enableJob((String) job.getPkValue());
        scheduleManager.enableSchedule((String) schedule.getPkValue());

        // Writing the ids back lets the next enable find them through job_define_id and
        // job_schedule_id, so the same records are updated instead of duplicated.
        trigger.set(JOB_DEFINE, job.getPkValue());
        trigger.set("job_schedule", schedule.getPkValue());

    }

    private DynamicObject createSchedule(DynamicObject trigger, DynamicObject job) {
        // An empty or null id falls back to a new global id, so a new schedule is built.
        String id = trigger.getString("job_schedule_id");
        if (StringUtils.isEmpty(id)) {
            id = String.valueOf(DBServiceHelper.genGlobalLongId());
        }
        DynamicObject scheduleDyn = getExistedObject(ENTITY_SCH_SCHEDULE, id);
        String number = PREFIX_PBD + trigger.getString(NUMBER);
        scheduleDyn.set(NUMBER, number);
        scheduleDyn.set("job", job.getPkValue());
        DynamicObjectCollection entryentity = scheduleDyn.getDynamicObjectCollection("entryentity");
        // Cleared and refilled with one row, so re-enabling never piles up job entries.
        entryentity.clear();
        DynamicObject entry = entryentity.addNew();
        entry.set("jobnumber_id", job.getPkValue());
        // 任务的生效区间
        scheduleDyn.set("starttime", getStartTime(trigger));
        scheduleDyn.set("endtime", getEndTime(trigger));

        // cron表达式代表的任务执行
        String interval = trigger.getString("interval");
        // Interval "0" means a custom cron taken from the trigger's schedule field; any other
        // value is turned into a cron by buildCron.
        if ("0".equals(interval)) {
            handleCron(trigger, scheduleDyn);
        } else {
            scheduleDyn.set("plan", buildCron(interval, trigger));
            setScheduleDetail(scheduleDyn, interval);
        }
        scheduleDyn.set("combdorw", "d");
        scheduleDyn.set(STATUS, "1");
        scheduleDyn.set("name", trigger.get("name"));

        // Saved before createJobSchedule enables it by primary key.
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_SCHEDULE,
                new DynamicObject[] {scheduleDyn}, getOperationOption()));
        return scheduleDyn;
    }

    /**
     * Numeric intervals are runs per hour: "1" gives 60 minutes, so the mode is "h" with cycle 1;
     * "4" gives 15, so the mode is "mi" with cycle 15.
     */
    private void setScheduleDetail(DynamicObject obj, String interval) {
        if (StringUtils.isNumeric(interval)) {
            int minutes = getMinutes(interval);
            if (minutes == 60) {
                obj.set(REPEATMODE, "h");
                obj.set(CYCLENUM, 1);
                obj.set(TXTDESC, ResManager.loadKDString("事件将于每1小时重复",
                        "PbdEsDataSyncTriggerEnableOp_1", "scm-pbd-opplugin", new Object[0]));

            } else {
                obj.set(REPEATMODE, "mi");
                obj.set(CYCLENUM, minutes);
                obj.set(TXTDESC, ResManager.loadKDString("事件将于每{0}分钟重复",
                        "PbdEsDataSyncTriggerEnableOp_2", "scm-pbd-opplugin", new Object[] {minutes}));
            }
        } else if (!StringUtils.isEmpty(interval)) {
            // "d1" is the fixed 01:00 daily cron, which has no repeat mode of its own, so it is
            // shown as "def" and described as daily.
            if ("d1".equals(interval)) {
                obj.set(REPEATMODE, "def");
            } else {
                obj.set(REPEATMODE, interval);
            }
            obj.set(CYCLENUM, 1);
            // For "d1" the combo caption of "d" is looked up, so the text reads as daily;
            // getTxtdesc returns null when no caption matches.
            obj.set(TXTDESC, ResManager.loadKDString("事件将于{0}重复", "PbdEsDataSyncTriggerEnableOp_4",
                    "scm-pbd-opplugin", new Object[] {getTxtdesc(obj, "d1".equals(interval) ? "d" : interval)}));
        }
    }

    /**
     * Looks up the display name of the repeat mode combo item, ignoring case. Returns null when no
     * item matches.
     */
    private String getTxtdesc(DynamicObject schedule, String repeatMode) {
        // The repeat mode captions come from the schedule entity's own combo metadata.
        ComboProp comboProp = (ComboProp) schedule.getDynamicObjectType().getProperty(REPEATMODE);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equalsIgnoreCase(repeatMode)) {
                return item.getName().toString();
            }
        }
        return null;
    }

    /**
     * Interval "1" yields "0 0 * * * ?" (hourly); "4" yields "0 0/15 * * * ?".
     */
    private String buildCron(String interval, DynamicObject trigger) {
        if (StringUtils.isNumeric(interval)) {
            int minutes = getMinutes(interval);
            if (minutes == 60) {
                return "0 0 * * * ?";
            }
            return "0 0/" + minutes + " * * * ?";
        }
        if (!StringUtils.isEmpty(interval)) {
            return constructCron(interval, trigger);
        }
        // Reached only for a null or empty interval.
        throw new KDBizException(ResManager.loadKDString("未知任务调度的循环类型:{0}",
                "PbdEsDataSyncTriggerEnableOp_14", "scm-pbd-opplugin", new Object[] {interval}));
    }

    private String constructCron(String interval, DynamicObject trigger) {
        Date date = getStartTime(trigger);
        // The hour comes from the start time, formatted in the JVM default time zone; a start at
        // 14:30 with "w" gives "0 0 14 ? * MON".
        int hours = Integer.parseInt(new SimpleDateFormat("HH").format(date));
        if (interval.equals("d")) {
            return "0 0 " + hours + " ? * *";
        }
        if (interval.equals("w")) {
            return "0 0 " + hours + " ? * MON";
        }
        if (interval.equals("m")) {
            return "0 0 " + hours + " 1 * ?";
        }
        // "d1" ignores the start time and always runs at 01:00.
        if (interval.equals("d1")) {
            return "0 0 1 ? * *";
        }
        throw new IllegalArgumentException(
                ResManager.loadKDString("执行频率设置有误。", "PbdEsDataSyncTriggerEnableOp_7", "scm-pbd-opplugin", new Object[0]));
    }

    private int getMinutes(String interval) {
        if (interval.equals("0")) {
            throw new KDBizException(
                    ResManager.loadKDString("暂不支持自定义。", "PbdEsDataSyncTriggerEnableOp_8", "scm-pbd-opplugin", new Object[0]));
        }
        // Integer division: "2" gives 30, "7" gives 8, and "60" gives 1.
        return 60 / Integer.parseInt(interval);
    }

    /**
     * The custom cron is validated before it is stored; repeat mode "def" marks it as a free-form
     * plan.
     */
    private void handleCron(DynamicObject trigger, DynamicObject obj) {
        String cron = trigger.getString("schedule");
        checkCron(cron);
        obj.set("plan", cron);
        obj.set(REPEATMODE, "def");
        obj.set(TXTDESC, ResManager.loadKDString("此调度计划由集成云启动方案自动生成",
                "PbdEsDataSyncTriggerEnableOp_9", "scm-pbd-opplugin", new Object[0]));
    }

    private void checkCron(String cron) {
        if (StringUtils.isEmpty(cron)) {
            throw new KDBizException(
                    ResManager.loadKDString("执行计划不允许为空。", "PbdEsDataSyncTriggerEnableOp_10", "scm-pbd-opplugin", new Object[0]));
        }
        try {
            // Both the Quartz CronExpression and the cron-utils Quartz parser must accept the
            // expression; either one's exception is logged at warn and rethrown with the cron in
            // the message.
            new CronExpression(cron);
            getParser().parse(cron);
        } catch (Exception e) {
            log.warn(ExceptionUtil.getStackTrace(e));
            throw new KDBizException(ResManager.loadKDString("执行计划(cron表达式:{0})不合法,请检查是否编写正确。",
                    "PbdEsDataSyncTriggerEnableOp_11", "scm-pbd-opplugin", new Object[] {cron}));

        }
    }

    private CronParser getParser() {
        // A new parser with the Quartz cron definition is built on every call.
        return new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    }

    private Date getStartTime(DynamicObject trigger) {
        Date start = trigger.getDate("validated_time");
        if (start == null) {
            // With no validated_time, the start is 24 hours (86,400,000 ms) before now, so the
            // schedule is already in effect.
            start = new Timestamp(System.currentTimeMillis() - 1000 * 60 * 60 * 24L);
        }
        return start;
    }

    private Date getEndTime(DynamicObject trigger) {
        Date end = trigger.getDate("expired_time");
        if (end == null) {
            // The int product 1000*60*60*24*10 = 864,000,000 fits in an int, and the final 365L
            // makes the rest long, giving roughly ten years from now.
            end = new Timestamp(System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 10 * 365L);
        }
        return end;
    }

    private DynamicObject createJob(DynamicObject trigger) {
        // Only null triggers a new id here, while createSchedule also treats an empty id as
        // missing.
        String id = trigger.getString("job_define_id");
        if (id == null) {
            id = String.valueOf(DBServiceHelper.genGlobalLongId());
        }
        DynamicObject obj = getExistedObject(ENTITY_SCH_JOB, id);
        String number = PREFIX_PBD + trigger.getString(NUMBER);
        obj.set(NUMBER, number);
        obj.set("jobtype", BIZ);
        // The task definition is saved first, because the job stores its primary key as
        // taskclassname_id.
        obj.set("taskclassname_id", createDataCopyTaskDefine(trigger));
        obj.set("classname", trigger.getString("handler"));
        // user
        DynamicObject exeJobUserDyn = trigger.getDynamicObject("exe_job_user");
        // The job runs as the chosen exe_job_user, or else as the current request user.
        if (exeJobUserDyn != null) {
            obj.set("runbyuser_id", exeJobUserDyn.getPkValue());
        } else {
            obj.set("runbyuser_id", RequestContext.get().getCurrUserId());
        }

        obj.set(STATUS, "1");
        Map<String, Object> params = new HashMap<>();
        // The trigger's primary key is stored twice: as JSON {"trigger": pk} in params and as a
        // single "trigger" parameter row.
        params.put(TRIGGER, trigger.getPkValue());
        obj.set("params", SerializationUtils.toJsonString(params));
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        entries.clear();
        DynamicObject param = new DynamicObject(entries.getDynamicObjectType());
        param.set("paramname", TRIGGER);
        param.set("paramvalue", trigger.getPkValue().toString());
        entries.add(param);
        obj.set("name", trigger.get("name"));
        obj.set("runmode", "0");
        obj.set("runorder", "0");
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_JOB,
                new DynamicObject[] {obj}, getOperationOption()));
        return obj;
    }

    private Object createDataCopyTaskDefine(DynamicObject trigger) {
        // A task definition with the same handler class name is reused, so triggers sharing a
        // handler share and overwrite one definition.
        QFilter filter = new QFilter("classname", "=", trigger.getString("handler"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_SCH_TASKDEFINE,
                "id,name,number,classname,appid,paramentry,paramentry.paramname,paramentry.paramtype",
                new QFilter[] {filter});
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCH_TASKDEFINE);
        }
        // For trigger number "T01" the definition number becomes "T01_task".
        obj.set(NUMBER, trigger.getString(NUMBER) + "_task");
        obj.set("name", trigger.getString("name"));
        obj.set("classname", trigger.getString("handler"));
        obj.set("appid", "pbd");
        DynamicObjectCollection params = obj.getDynamicObjectCollection("paramentry");
        // A reused definition keeps its other parameters but gets only one "trigger" row.
        params.removeIf(row -> TRIGGER.equals(row.getString("paramname")));
        DynamicObject param = new DynamicObject(params.getDynamicObjectType());
        param.set("paramname", TRIGGER);
        param.set("paramtype", "1");
        params.add(param);
        CommonUtil.check(OperationServiceHelper.executeOperate("save", ENTITY_SCH_TASKDEFINE,
                new DynamicObject[] {obj}, getOperationOption()));
        return obj.getPkValue();
    }

    private DynamicObject getExistedObject(String entityName, Object id) {
        // The id is compared as a string whatever type the caller passed.
        if (QueryServiceHelper.exists(entityName, new QFilter[] {new QFilter("id", "=", String.valueOf(id))})) {
            return BusinessDataServiceHelper.loadSingle(id, entityName);
        } else {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
            // A new object keeps the given id, so the save inserts under that id and later lookups
            // by it find the record.
            obj.set("id", id);
            return obj;
        }
    }

    private OperateOption getOperationOption() {
        // Every save in this class passes ignoreValidation and ishasright as "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation",
                String.valueOf(Boolean.TRUE));
        option.setVariableValue("ishasright",
                String.valueOf(Boolean.TRUE));
        return option;
    }

}
