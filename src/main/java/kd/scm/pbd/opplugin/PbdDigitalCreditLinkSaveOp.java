/*
 * Before a save of digital credit connection records, checks that no enabled service programme
 * refers to any of the records. For each record that has a platform, it then creates or updates an
 * integration link numbered "SCM-" plus the record number, and a data source with the same number.
 * It writes the saved data source id back to the record and blanks the client id, secret and token
 * fields. Link defaults and where credentials are stored both depend on the platform's systype,
 * read through DigitalCreditPlatformEnum. The link must be saved before the data source, because
 * the data source's dblink is the link's saved id. Any failure sets a cancel message and cancels
 * the whole operation.
 */
package kd.scm.pbd.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pbd.common.constant.PbdTYCContants;
import kd.scm.pbd.common.enums.DigitalCreditPlatformEnum;

/**
 *   保存时同步保存或更新集成云连接配置及数据源
 */
public class PbdDigitalCreditLinkSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Shared logger, written to by setCancel and doOperationByIds.
     */
    private static Log log = LogFactory.getLog(PbdDigitalCreditLinkSaveOp.class);
    private static final String ISC_CONNECTION_TYPE = "isc_connection_type";
    private static final String CLIENTID = "clientid";
    private static final String CLIENTSECRET = "clientsecret";
    private static final String TOKEN = "token";
    private static final String PUBLICKEY = "publickey";
    private static final String JINGWEIPUBLICKEY = "jingweipublickey";
    private static final String ISC_DATA_SOURCE = "isc_data_source";
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String PLATFORM = "platform";
    private static final String TENANTID = "tenantid";
    /**
     * Resource project name passed to ResManager.loadKDString for each localized message in this
     * class.
     */
    private static final String SCM_PBD_OPPLUGIN = "scm-pbd-opplugin";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field read or cleared below must be listed here, or it is not loaded on the data
        // entity.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("syssource");
        fieldKeys.add("id");
        fieldKeys.add(PLATFORM);
        fieldKeys.add(CLIENTID);
        fieldKeys.add(CLIENTSECRET);
        fieldKeys.add(TOKEN);
        fieldKeys.add(PUBLICKEY);
        fieldKeys.add(JINGWEIPUBLICKEY);
        // "user" is copied onto the link's user field by buildLinkDy.
        fieldKeys.add("user");
    }

    /**
     * Only operation key "save" (case-insensitive) is handled; the plugin passes through any other
     * key unchanged.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // 新增、修改都执行
        if ("save".equalsIgnoreCase(operationKey)) {
            // 判断连接配置是否被业务调用方案引用，如果被引用则不允许修改，提示先禁用在修改
            for (DynamicObject data : args.getDataEntities()) {
                Object linkpkValue = data.getPkValue();
                // Matches pbd_service_programme rows with enable "1" whose link field equals this
                // record's primary key.
                QFilter qFilter = new QFilter("enable", "=", "1");
                qFilter.and("link", "=", linkpkValue);
                DynamicObject[] dataEntitys = BusinessDataServiceHelper.load("pbd_service_programme", "id,name", new QFilter[]{qFilter});
                // A single match on any record cancels the whole save before any sync runs, so no
                // link or data source is written for any record.
                if(dataEntitys != null && dataEntitys.length > 0){
                    String msg = ResManager.loadKDString("连接配置已经被可用的业务调用方案引用，请先禁用再修改。",
                            "PbdDigitalCreditLinkSaveOp_5",SCM_PBD_OPPLUGIN,new Object[0]);
                    args.setCancelMessage(msg);
                    args.setCancel(true);
                    return;
                }
            }

            // A record whose sync fails cancels the save, and the later records are not synced.
            for (DynamicObject data : args.getDataEntities()) {
                // 同步连接配置及自定义变更
                handleBeforeSave(data, args);
                if (args.isCancel()) {
                    return;
                }
            }
        }
    }

    private void handleBeforeSave(DynamicObject data, BeforeOperationArgs args) {
        // A record with no platform skips the link sync but still gets the tenant id.
        DynamicObject platform = data.getDynamicObject(PLATFORM);
        if (platform != null) {
            updateIscDatabaseLink(data, args, platform);
        }
        // The tenant id from the current request context is stamped on the record even when the
        // sync above cancelled the operation.
        data.set(TENANTID, RequestContext.getOrCreate().getTenantId());
    }

    /**
     *  同步更新连接配置
     * @param data 数字征信界面连接配置
     * @param args 接口操作事件参数
     * @param platform 征信平台
     */
    public void updateIscDatabaseLink(DynamicObject data, BeforeOperationArgs args, DynamicObject platform) {
        // 设置无权限校验及非严格控制模式
        OperateOption option = OperateOption.create();
        // This option goes to the link save, the data source save and the enable and refresh
        // operations; the delete used for rollback does not receive it.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));

        String linkNumber = data.getString("number");
        String name = data.getString("name");
        // Example: record number "CR01" gives link and data source number "SCM-CR01". The same
        // number is used to look up existing rows, so saving again updates them instead of adding
        // new ones.
        String iscNumber = "SCM-" + linkNumber;

        //保存连接信息
        QFilter filter = new QFilter("number", "=", iscNumber);
        // Only the listed properties are loaded. buildLinkDy and getStoredConfigData read and
        // write several of them, including attr_e1, so any property they use must be listed here.
        DynamicObject linkDyo = BusinessDataServiceHelper.loadSingle(ISC_DATABASE_LINK, "appid,tenant,appsecret, appsecret_new, dum_link, database_type,server_ip,http_protocal,max_tps,isv,user, password, newpwd,attr_e1,attr5", new QFilter[]{filter});
        // Recorded before linkDyo is replaced by a new object; it decides later whether a failed
        // data source save should delete the link.
        boolean isNewLink = linkDyo == null;
        try {
            if (linkDyo == null) { // 新增场景
                linkDyo = BusinessDataServiceHelper.newDynamicObject(ISC_DATABASE_LINK);
                linkDyo.set("number", iscNumber);
                linkDyo.set("name", name);
                // These defaults are set only when the link is created; an existing link keeps its
                // own status, enable, protocol, max TPS and isv.
                linkDyo.set("status", "C");
                linkDyo.set("enable", "1");
                linkDyo.set("http_protocal", "https");
                linkDyo.set("max_tps", PbdTYCContants.max_tps);
                linkDyo.set("isv", "kingdee.SCM");
            }

            //根据配置的征信平台，初始化默认值
            initLinkByPlatform(platform, linkDyo);
            DynamicObject iscConnectionType = getAndEnableConnectionType(option,platform);
            buildLinkDy(linkDyo,data, name, iscNumber, iscConnectionType,platform);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("保存集成云连接配置异常，请联系管理员。"
            ,"PbdDigitalCreditLinkSaveOp_7",SCM_PBD_OPPLUGIN,new Object[0]);
            setCancel(args, e.getMessage(), msg);
            return;
        }

        // The link is saved first because buildDataBaseDy needs the link's saved id for dblink.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", ISC_DATABASE_LINK, new DynamicObject[]{linkDyo}, option);
        // The cancel message is the localized text followed by the details of every error or
        // validation message from the save.
        if (!saveResult.isSuccess()) {
            String msg = ResManager.loadKDString("保存集成云连接配置异常，请联系管理员。"
            ,"PbdDigitalCreditLinkSaveOp_7",SCM_PBD_OPPLUGIN,new Object[0]);
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo());
            setCancel(args, errorInfoDetails, msg);
            return;
        }

        //生成数据源信息
        QFilter database = new QFilter("number", "=", iscNumber);
        // Looked up by the same "SCM-" number as the link, so each record has one link and one
        // data source.
        DynamicObject databaseDyo = BusinessDataServiceHelper.loadSingle(ISC_DATA_SOURCE, "id,dblink, connection_type, number, name,isv, remark,status,enable", new QFilter[]{database});
        if (databaseDyo == null) {
            // 新增场景
            databaseDyo = BusinessDataServiceHelper.newDynamicObject(ISC_DATA_SOURCE);
        }
        buildDataBaseDy(linkDyo, saveResult, databaseDyo);
        OperationResult databaseSaveResult = OperationServiceHelper.executeOperate("save", ISC_DATA_SOURCE, new DynamicObject[]{databaseDyo}, option);
        if (!databaseSaveResult.isSuccess()) {
            // A failed data source save deletes the link only when this save created it.
            if (isNewLink) {
                // An existing link that this save just updated is kept with its new values even
                // though the data source failed.
                DeleteServiceHelper.delete(linkDyo.getDataEntityType(), new Object[]{linkDyo.getPkValue()});
            }
            String msg = ResManager.loadKDString("保存集成云数据源异常，请联系管理员。"
            ,"PbdDigitalCreditLinkSaveOp_9",SCM_PBD_OPPLUGIN,new Object[0]);
            String errorInfoDetails = ExceptionUtil.getErrorInfoDetails(databaseSaveResult.getAllErrorOrValidateInfo());
            setCancel(args, errorInfoDetails, msg);
            return;
        }
        // Prefers the first successful pk id from the save result and falls back to the data
        // source object's own pk when that list is empty.
        List<Object> sysSourceSuccPkIds = databaseSaveResult.getSuccessPkIds();
        if (!CollectionUtils.isEmpty(sysSourceSuccPkIds)) {
            data.set("syssource", sysSourceSuccPkIds.get(0));
        } else {
            Object syssourceid = databaseDyo.getPkValue();
            data.set("syssource", syssourceid);

        }
        // 清空平台设置的内容
        data.set(CLIENTID, "");
        // These fields are blanked only after both saves succeed; on an earlier cancel the record
        // keeps its inputs. publickey and jingweipublickey are never cleared.
        data.set(CLIENTSECRET, "");
        data.set(TOKEN, "");
    }

    /**
     * 根据配置的征信平台，初始化默认值
     * @param platform 征信平台
     * @param linkDyo 连接配置
     */
    private void initLinkByPlatform(DynamicObject platform,DynamicObject linkDyo){
        // The systype is mapped through the enum to a code, which is then compared with the code
        // of each supported platform.
        String platformSystype = platform.getString("systype");
        String defaultLinkNumber = DigitalCreditPlatformEnum.fromVal(platformSystype).getCode();
        // Each supported platform gets a fixed database type and server host.
        if(DigitalCreditPlatformEnum.CREDITPLATFORM_TYC.getCode().equals(defaultLinkNumber)){
            linkDyo.set("database_type", "TianYanCha");
            linkDyo.set("server_ip", "open.api.tianyancha.com");
        }else if( DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber)){
            linkDyo.set("database_type", "KD_TYC_MONITOR");
            linkDyo.set("server_ip", "pro.tianyancha.com");
        }else if( DigitalCreditPlatformEnum.CREDITPLATFORM_KDCLOUD.getCode().equals(defaultLinkNumber)){
            linkDyo.set("database_type", "KD_KingdeeCloud");
            linkDyo.set("server_ip", "bj2-api.kingdee.com");
        }else if( DigitalCreditPlatformEnum.CREDITPLATFORM_QCC.getCode().equals(defaultLinkNumber)){
            linkDyo.set("database_type", "QiChaCha");
            linkDyo.set("server_ip", "api.qichacha.com");
        }else if( DigitalCreditPlatformEnum.CREDITPLATFORM_QIXINBAO.getCode().equals(defaultLinkNumber)){
            linkDyo.set("database_type", "QiXinBao");
            linkDyo.set("server_ip", "api.qixin.com");
        }else {
            // 其他不支持的平台系统
            linkDyo.set("database_type", defaultLinkNumber);
        }
    }

    /**
     * 设置错误信息提醒
     * @param args 操作参数
     * @param errorMsg 错误信息
     * @param msg 错误提醒
     */
    private void setCancel(BeforeOperationArgs args, String errorMsg, String msg) {
        // The logged text and the cancel message both join the localized text and the detail with
        // no separator.
        log.info("@@@kd.scm.pbd.formplugin.digitalcredit.PbdDigitalCreditLinkPlugin.updateIscDatabaseLink:" + msg + errorMsg);
        args.setCancelMessage(msg + errorMsg);
        args.setCancel(true);
    }

    /**
     * 构建创建数据源对象
     * @param linkDyo 连接配置对象
     * @param saveResult  连接配置保存结果
     * @param databaseDyo  数据源对象
     */
    private void buildDataBaseDy(DynamicObject linkDyo, OperationResult saveResult, DynamicObject databaseDyo) {
        // Uses the link id from the save result, so dblink points at the row that was just saved.
        Object pkValue = this.getSuccessLinkId(linkDyo, saveResult);
        databaseDyo.set("dblink", pkValue);
        String number = linkDyo.getString("number");
        // 按平台设置固定的数据源id
        if (number.endsWith("KD_KingdeeCloud")) {
            databaseDyo.set("id", PbdTYCContants.database_id_kd_cloud);
        } else if (number.endsWith("QiChaCha")) {
            databaseDyo.set("id", PbdTYCContants.database_id_qichacha);
        } else if (number.endsWith("QiXinBao")) {
            databaseDyo.set("id", PbdTYCContants.database_id_qixinbao);
        } else if (number.endsWith("TianYanCha")) {
            databaseDyo.set("id", PbdTYCContants.database_id_tyc);
        } else if (number.endsWith("TYC_MONITOR")) {
            databaseDyo.set("id", PbdTYCContants.database_id_tycmonitor);
        }

        // 赋值集成云数据源一些信息
        databaseDyo.set("connection_type", linkDyo.get("database_type"));
        databaseDyo.set("number", linkDyo.get("number"));
        databaseDyo.set("name", linkDyo.get("name"));
        // Status, enable, isv and remark are overwritten on every save, for new and existing data
        // sources alike.
        databaseDyo.set("status", "C");
        databaseDyo.set("enable", "1");
        databaseDyo.set("isv", "kingdee.SCM");
        databaseDyo.set("remark", ResManager.loadKDString("供应商协同云自动生成。"
        ,"PbdDigitalCreditLinkSaveOp_8",SCM_PBD_OPPLUGIN,new Object[0]));
    }

    /**
     * 构建生成集成云连接配置对象
     * @param linkDyo 集成云连接配置对象
     * @param data 数字征信连接配置数据
     * @param name 连接配置名称
     * @param iscNumber 集成云连接配置编码
     * @param iscConnectionType 集成云内置数据字典
     * @param platform 征信平台对象
     */
    private void buildLinkDy(DynamicObject linkDyo, DynamicObject data, String name, String iscNumber, DynamicObject iscConnectionType, DynamicObject platform) throws Exception {

        // When no connection type is found, dum_link keeps its previous value.
        if (iscConnectionType != null) {
            //找到相关内置连接关联
            linkDyo.set("dum_link", iscConnectionType.getPkValue()); //数据字典
        }

        String appid = data.getString(CLIENTID);
        String appsecret = data.getString(CLIENTSECRET);// 密钥信息
        String appsecret_new = data.getString(TOKEN); // 密钥信息new
        String user = data.getString("user");

        String platformSystype = platform.getString("systype");
        String defaultLinkNumber = DigitalCreditPlatformEnum.fromVal(platformSystype).getCode();

        // For the monitor platform the client id is stored as tenant; every other platform stores
        // it as appid.
        if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber)) {
            if (StringUtils.isNotBlank(appid)) {
                linkDyo.set("tenant", appid);
            }
        } else {
            if (StringUtils.isNotBlank(appid)) {
                linkDyo.set("appid", appid);
            }
        }

        // Blank inputs never overwrite the link, so a stored credential survives a save whose
        // field was left empty.
        if (StringUtils.isNotBlank(user)) {
            linkDyo.set("user", user);
        }

        // Only these two platforms keep the secret and the token in dedicated link fields; for the
        // others the token is ignored.
        if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber)
                || DigitalCreditPlatformEnum.CREDITPLATFORM_TYC.getCode().equals(defaultLinkNumber)) {
            if (StringUtils.isNotBlank(appsecret)) {
                linkDyo.set("appsecret", appsecret);
            }
            if (StringUtils.isNotBlank(appsecret_new)) {
                linkDyo.set("appsecret_new", appsecret_new);
            }
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QCC.getCode().equals(defaultLinkNumber)) {
            // 企查查，作为自定义服务配置
            Map<String, Object> configData = getStoredConfigData(linkDyo);
            if (StringUtils.isNotBlank(appid)) {
                configData.put("key", appid);
            }
            if (StringUtils.isNotBlank(appsecret)) {
                configData.put("secretkey", appsecret);
            }

            // Blank inputs keep their earlier values in attr_e1; a new value replaces only its own key.
            if (!CollectionUtils.isEmpty(configData)) {
                String jsonstr = JacksonJsonUtil.toJSON(configData);
                linkDyo.set("attr_e1", jsonstr);
                // attr5 is set only when there is a JSON payload to store.
                linkDyo.set("attr5", "@#is_custom_page");
            }
        } else {
            // Covers the cloud platform, the QiXinBao platform and every systype that has no known
            // code.
            Map<String, Object> configData = getStoredConfigData(linkDyo);
            if (StringUtils.isNotBlank(appid)) {
                configData.put("client_id", appid);
            }
            if (StringUtils.isNotBlank(appsecret)) {
                configData.put("client_secret", appsecret);
            }
            if (!CollectionUtils.isEmpty(configData)) {
                String jsonstr = JacksonJsonUtil.toJSON(configData);
                linkDyo.set("attr_e1", jsonstr);
                linkDyo.set("attr5", "@#is_custom_page");
            }
        }

        // Both public key fields are read but nothing is written from them.
        String publickey = data.getString(PUBLICKEY);
        if (StringUtils.isNotBlank(publickey)) {
            // 暂不处理
        }

        String jingweiPublickey = data.getString(JINGWEIPUBLICKEY);
        if (StringUtils.isNotBlank(jingweiPublickey)) {
            // 暂不处理
        }

        // The name was already set from the record when the link was created; this keeps an
        // existing link's name in step with the record.
        if (StringUtils.isNotBlank(name)) {
            linkDyo.set("name", name);
        }

    }

    /**
     * The custom service configuration already stored on the link, or an empty one.
     * @param linkDyo 集成云连接配置对象
     * @return 自定义服务配置
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getStoredConfigData(DynamicObject linkDyo) {
        // Parsing the stored attr_e1 JSON lets new inputs merge over earlier keys. Blank JSON
        // gives a new empty map with initial capacity 8.
        String configJson = linkDyo.getString("attr_e1");
        return StringUtils.isBlank(configJson) ? new HashMap<>(8) : SerializationUtils.fromJsonString(configJson, Map.class);
    }

    /**
     * 获取集成云内置连接配置对象，若内置连接配置对象被禁用则启用。
     * @param option 无权限操作option
     * @param platform   征信平台
     * @return 集成云内置连接配置对象
     */
    private DynamicObject getAndEnableConnectionType(OperateOption option,DynamicObject platform) {
        // 根据征信平台匹配内置连接类型
        DynamicObject iscConnectionType = null;
        // The platform's own number is used as the connection type number only when the systype
        // has no known code.
        String platformNumber = platform.getString("number");
        String platformSystype = platform.getString("systype");
        String defaultLinkNumber = DigitalCreditPlatformEnum.fromVal(platformSystype).getCode();
        String number="";
        if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYC.getCode().equals(defaultLinkNumber)) {
            number = "TianYanCha";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_TYCMONITOR.getCode().equals(defaultLinkNumber)) {
            number = "KD_TYC_MONITOR";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_KDCLOUD.getCode().equals(defaultLinkNumber)) {
            number = "KD_KingdeeCloud";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QCC.getCode().equals(defaultLinkNumber)) {
            number = "QiChaCha";
        } else if (DigitalCreditPlatformEnum.CREDITPLATFORM_QIXINBAO.getCode().equals(defaultLinkNumber)) {
            number = "QiXinBao";
        }else {
            number = platformNumber;
        }
        QFilter qf = new QFilter("number", "=", number);
        // If several connection types share the number, only the first one loaded is used.
        DynamicObject[] load = BusinessDataServiceHelper.load(ISC_CONNECTION_TYPE, "id,name,enable", new QFilter[]{qf});
        if (load != null && load.length > 0) {
            iscConnectionType = load[0];
            // The primary key is cast to String to build the id array for the enable and refresh
            // operations.
            String connectTypeId = (String)iscConnectionType.getPkValue();
            boolean enable = iscConnectionType.getBoolean("enable");
            // A disabled type is enabled and then refreshed. Their results are only logged by
            // doOperationByIds, so a failure here does not cancel the save.
            if(!enable) {
                doOperationByIds(ISC_CONNECTION_TYPE, "enable", new Object[] { connectTypeId }, option);
                doOperationByIds(ISC_CONNECTION_TYPE, "refresh_env", new Object[] { connectTypeId }, option);
            }
        }
        return iscConnectionType;
    }

    /**
     * 根据单据id集合，进行对应的操作
     *
     * @param entity 元数据名称
     * @param opKey 操作名称
     * @param ids 集合id
     * @param option 操作option参数
     * @return 操作结果信息
     */
    public OperationResult doOperationByIds(String entity, String opKey, Object[] ids, OperateOption option) {
        // A failure is logged with its error details, not thrown, and the result is returned to
        // the caller. Inside this class the returned result is not inspected.
        OperationResult opResult = OperationServiceHelper.executeOperate(opKey, entity, ids, option);
        if (null != opResult && !opResult.isSuccess()) {
            String err = ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo());
            log.info("PbdDigitalCreditLinkSaveOp.doOperationByIds执行操作：" + opKey + "异常，异常原因：" + err);
        }
        return opResult;
    }

    /**
     * 获取保存成功的连接配置唯一标识id
     * @param linkDyo 连接配置对象
     * @param saveResult 保存操作结果
     * @return 保存成功的连接配置id
     */
    private Object getSuccessLinkId(DynamicObject linkDyo, OperationResult saveResult) {
        // Example: if the save reports success pk ids [101], 101 is returned; with an empty list
        // the object's current pk is returned.
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        Object pkValue = linkDyo.getPkValue();
        if (!CollectionUtils.isEmpty(successPkIds)) {
            pkValue = successPkIds.get(0);
        }
        return pkValue;
    }
}
