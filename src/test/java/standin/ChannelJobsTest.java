/*
 * Tests channel, channel-type and upgrade behaviour by passing JSON scenarios to run and checking
 * the JSON it returns. A scenario holds seeded records, an operation on an entity with its records
 * or ids, SQL, parameters and queries, and the query rows come back under /queries. Expected error
 * texts are the localized default messages, such as the one
 * MultiDataChannelHelper.checkBillReference builds.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Runs.find;
import static standin.Runs.run;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class ChannelJobsTest {
    /**
     * C1's channel type has jointsystemtype dummy, while C2's type takes the format argument, so
     * each test picks C2's system type; the query reads the stored app parameters back.
     */
    private static final String SAVE = """
            {"records": {"isc_database_link": [{"id": 41, "number": "SCM-erp"}], "isc_data_source": [{"id": 42, "dblink": 41}],
              "pbd_jointchanneltype": [{"id": 31, "jointsystemtype": "dummy"}, {"id": 32, "jointsystemtype": "%s"}]},
             "operation": {"entity": "pbd_scdatachannel", "key": "save", "records": [
               {"number": "C1", "jointchanneltype": 31, "isclink": 41, "iscdatasource": 42},
               {"number": "C2", "jointchanneltype": 32, "isclink": 41, "iscdatasource": 42, "enable": "1"}]},
             "queries": ["SELECT FDATA FROM T_BAS_SYSPARAMETER"]}""";

    @Test
    void channelSaveClearsDummyLinksAndCachesEveryChannel() throws Exception {
        JsonNode out = run(SAVE.formatted("xkcloud"));
        JsonNode dummy = find(out, "pbd_scdatachannel", "number", "C1");
        // A channel of the dummy type is saved with neither link nor data source, while C2 keeps
        // link 41.
        assertTrue(dummy.path("isclink").isNull() && dummy.path("iscdatasource").isNull());
        assertEquals(41, find(out, "pbd_scdatachannel", "number", "C2").path("isclink").asLong());
        // The cache entry has the layout putScDataChannelInfoCache writes: region scm-multijoint,
        // key scdatachannel. plus the number, and the channel info's JSON as the value.
        JsonNode cached = new ObjectMapper().readTree(out.at("/cache/scm-multijoint/scdatachannel.C2").asText());
        assertEquals("xkcloud", cached.path("jointSystemType").asText());
        assertEquals(42, cached.path("iscDataSourceId").asLong());
        // The dummy-type channel is cached as well.
        assertTrue(out.at("/cache/scm-multijoint").has("scdatachannel.C1"));
    }

    @Test
    void channelSaveUpdatesTheAppParameters() throws Exception {
        JsonNode params = new ObjectMapper().readTree(run(SAVE.formatted("xkcloud")).at("/queries/0/0/fdata").asText());
        // An xkcloud channel writes its link id and connecterp k3cloud into the parameters, while
        // a self channel writes connecterp 0.
        assertEquals(41, params.path("iscblink").asLong());
        assertEquals("k3cloud", params.path("connecterp").asText());
        JsonNode self = new ObjectMapper().readTree(run(SAVE.formatted("self")).at("/queries/0/0/fdata").asText());
        assertEquals("0", self.path("connecterp").asText());
    }

    @Test
    void aChannelThatASchemeUsesIsNotDeleted() throws Exception {
        JsonNode out = run("""
                {"records": {"pbd_scdatachannel": [{"id": 1, "number": "C1"}, {"id": 2, "number": "C2"}],
                  "pbd_dataexecutescheme": [{"id": 10, "number": "S1", "channel": 1}]},
                 "operation": {"entity": "pbd_scdatachannel", "key": "delete", "ids": [1, 2]}}""");
        // Channel 1 is used by scheme S1, so its delete fails with S1 named in the error, while
        // unused channel 2 is deleted, leaving only C1.
        assertEquals("集成渠道已被执行方案引用，不可删除：S1", out.at("/result/errors/0").asText());
        assertEquals(1, out.at("/records/pbd_scdatachannel").size());
        assertEquals("C1", out.at("/records/pbd_scdatachannel/0/number").asText());
    }

    @Test
    void setDefaultMovesTheFlagAndRefusesTwoAtOnce() throws Exception {
        String input = """
                {"records": {"pbd_scdatachannel": [{"id": 1, "isdefault": true}, {"id": 2, "isdefault": "0"}, {"id": 3, "isdefault": "1"}]},
                 "operation": {"entity": "pbd_scdatachannel", "key": "setdefault", "ids": [%s]}}""";
        JsonNode out = run(input.formatted("2"));
        // Making channel 2 the default clears the flag on channels 1 and 3, whether it was stored
        // as true or as "1".
        assertEquals("[false, true, false]", out.at("/records/pbd_scdatachannel").findValues("isdefault").toString());
        JsonNode two = run(input.formatted("1, 2"));
        // Two ids at once give one error per record and leave every flag exactly as it was stored.
        assertEquals(2, two.at("/result/errors").size());
        assertEquals("设置渠道默认数据不支持批量设置，请重新选择。", two.at("/result/errors/0").asText());
        assertEquals("[true, \"0\", \"1\"]", two.at("/records/pbd_scdatachannel").findValues("isdefault").toString());
    }

    @Test
    void channelTypeSaveNeedsAFactoryClassThatLoads() throws Exception {
        JsonNode out = run("""
                {"operation": {"entity": "pbd_jointchanneltype", "key": "save", "records": [
                  {"number": "ok", "jointchannelfactoryclass": "standin.Start"}, {"number": "bad", "jointchannelfactoryclass": "x.NoFactory"}]}}""");
        // The error names the class that failed to load, and only the type whose factory class
        // loads is saved.
        assertTrue(out.at("/result/errors/0").asText().startsWith("插件部署检查失败，"));
        assertTrue(out.at("/result/errors/0").asText().contains("x.NoFactory"));
        assertEquals("ok", out.at("/records/pbd_jointchanneltype/0/number").asText());
        assertEquals(1, out.at("/records/pbd_jointchanneltype").size());
    }

    @Test
    void upgradeSetsTheDefaultChannelFromTheParameterEvenWithoutTheOrgService() throws Exception {
        String input = """
                {"parameters": {"eae607fb000143ac": {"connecterp": "%s"}},
                 "sql": [%s"INSERT INTO t_pur_scdatachannel VALUES (1, 'C1', 'k3cloud', '0'), (2, 'C2', 'eas', '1')"],
                 "upgrade": "kd.scm.pbd.opplugin.multijoint.PbdUpdateMultiJointChannelPlugin",
                 "queries": ["SELECT fisdefault FROM t_pur_scdatachannel ORDER BY fid"]}""";
        // With parameter connecterp k3cloud, the upgrade makes C1, the k3cloud channel, the
        // default instead of C2.
        JsonNode out = run(input.formatted("k3cloud", ""));
        assertTrue(out.at("/result/success").asBoolean());
        assertFalse(out.at("/result/log").asText().isEmpty());
        assertEquals("[\"1\", \"0\"]", out.at("/queries/0").findValues("fisdefault").toString());
        // With the org structure table emptied, the upgrade still reads the parameter, and eas
        // makes C2 the default.
        JsonNode noRootOrg = run(input.formatted("eas", "\"DELETE FROM T_ORG_STRUCTURE\", "));
        assertEquals("[\"0\", \"1\"]", noRootOrg.at("/queries/0").findValues("fisdefault").toString());
    }
}
