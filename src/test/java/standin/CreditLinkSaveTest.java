/*
 * Tests the save operation of pbd_digitalcreditlink. Each test runs one JSON input, made of seed
 * records plus the operation, through Runs and checks the records that come back. A successful
 * save copies the link into an isc_database_link and an isc_data_source, both numbered "SCM-" plus
 * the link number, points the link at that data source and blanks its credentials. A platform
 * whose systype the save does not handle, or a link that an enabled pbd_service_programme
 * references, leaves no link record in the output.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Runs.find;
import static standin.Runs.run;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class CreditLinkSaveTest {
    /**
     * Seed records used by every save. Platforms 5 and 6 carry systypes that the save handles, and
     * platform 7's systype makes it fail. The connection type starts disabled. The text is spliced
     * in as bare JSON members, so any extra records must follow it with a leading comma.
     */
    private static final String PLATFORMS = """
            "pbd_creditplatform": [{"id": 5, "number": "TYC", "systype": "tyc"}, {"id": 6, "number": "QCC", "systype": "qcc"},
              {"id": 7, "number": "X", "systype": "unknown"}],
            "isc_connection_type": [{"id": "tyc_conn", "number": "TianYanCha", "enable": "0"}]""";

    /**
     * Puts PLATFORMS and the extra records side by side inside one "records" object, and makes the
     * link the only record of the save. The records argument is therefore either empty or begins
     * with ",".
     */
    private static JsonNode save(String records, String link) throws Exception {
        return run("""
                {"records": {%s%s}, "operation": {"entity": "pbd_digitalcreditlink", "key": "save", "records": [%s]}}"""
                .formatted(PLATFORMS, records, link));
    }

    @Test
    void saveMirrorsTheLinkIntoIntegrationLinkAndDataSource() throws Exception {
        // This is a first save with all three credentials and no existing mirror, so the save has
        // to create both mirror records.
        JsonNode out = save("", """
                {"number": "TianYanCha", "name": "天眼查", "platform": 5, "clientid": "cid", "clientsecret": "sec", "token": "tok"}""");
        assertTrue(out.at("/result/success").asBoolean(), out.toString());
        JsonNode link = find(out, "isc_database_link", "number", "SCM-TianYanCha");
        assertEquals("TianYanCha", link.path("database_type").asText());
        // The server address and max_tps are not in the input link, so they come from the
        // platform's systype.
        assertEquals("open.api.tianyancha.com", link.path("server_ip").asText());
        assertEquals("cid", link.path("appid").asText());
        assertEquals("sec", link.path("appsecret").asText());
        // The clientsecret is stored as appsecret and the token as appsecret_new.
        assertEquals("tok", link.path("appsecret_new").asText());
        assertEquals(10, link.path("max_tps").asInt());
        // The link refers to the seeded connection type whose number equals the database_type.
        assertEquals("tyc_conn", link.path("dum_link").asText());
        JsonNode source = find(out, "isc_data_source", "number", "SCM-TianYanCha");
        assertEquals(link.path("id"), source.path("dblink"));
        // The first generated data source id is this fixed number, so ids in a run are
        // predictable.
        assertEquals(1500000000000000001L, source.path("id").asLong());
        assertEquals("C", source.path("status").asText());
        JsonNode saved = find(out, "pbd_digitalcreditlink", "number", "TianYanCha");
        assertEquals(source.path("id"), saved.path("syssource"));
        assertEquals("local", saved.path("tenantid").asText());
        // The three values joined together give an empty string only when every credential on the
        // saved link was blanked.
        assertEquals("", saved.path("clientid").asText() + saved.path("clientsecret").asText() + saved.path("token").asText());
        // Saving turns on the matching connection type, which was seeded with enable "0".
        assertEquals("1", find(out, "isc_connection_type", "id", "tyc_conn").path("enable").asText());
    }

    @Test
    void qccStoresItsKeysAsJsonAndAnUnknownPlatformCancels() throws Exception {
        JsonNode out = save("", """
                {"number": "QiChaCha", "name": "企查查", "platform": 6, "clientid": "k", "clientsecret": "s"}""");
        // For systype qcc the keys are not kept in appid and appsecret. They go into attr_e1 as
        // JSON text with secretkey and key.
        assertEquals("{\"secretkey\":\"s\",\"key\":\"k\"}", find(out, "isc_database_link", "number", "SCM-QiChaCha").path("attr_e1").asText());
        // Mirror 42 already holds both keys. The new save sends only clientid "k2", so only "key"
        // may change and secretkey "s" has to survive.
        JsonNode keyOnly = save("""
                , "isc_database_link": [{"id": 42, "number": "SCM-QiChaCha", "attr_e1": "{\\"secretkey\\":\\"s\\",\\"key\\":\\"k\\"}"}]""", """
                {"number": "QiChaCha", "name": "企查查", "platform": 6, "clientid": "k2"}""");
        assertEquals("{\"secretkey\":\"s\",\"key\":\"k2\"}", find(keyOnly, "isc_database_link", "id", "42").path("attr_e1").asText());
        // Platform 7's systype is not handled, so the save fails. The message begins with the
        // shown prefix, and the link is not stored.
        JsonNode unknown = save("", """
                {"number": "X", "name": "x", "platform": 7}""");
        assertFalse(unknown.at("/result/success").asBoolean());
        assertTrue(unknown.at("/result/message").asText().startsWith("保存集成云连接配置异常，请联系管理员。"));
        assertFalse(unknown.at("/records").has("pbd_digitalcreditlink"));
    }

    @Test
    void aLinkThatAnEnabledProgrammeUsesIsRefused() throws Exception {
        // Enabled programme 8 references link 9. Saving link 9 is refused before anything is
        // written, so neither the link nor its mirror appears.
        JsonNode out = save("""
                , "pbd_service_programme": [{"id": 8, "enable": "1", "link": 9}]""", """
                {"id": 9, "number": "TianYanCha", "name": "new name", "platform": 5}""");
        assertEquals("连接配置已经被可用的业务调用方案引用，请先禁用再修改。", out.at("/result/message").asText());
        assertFalse(out.at("/records").has("pbd_digitalcreditlink"));
        assertFalse(out.at("/records").has("isc_database_link"));
    }

    @Test
    void savingAgainUpdatesTheSameLinkAndDataSource() throws Exception {
        // The mirror (41) and its data source already exist. The save must update them in place,
        // not add records.
        JsonNode out = save("""
                , "isc_database_link": [{"id": 41, "number": "SCM-TianYanCha", "appid": "old", "appsecret": "keep"}],
                "isc_data_source": [{"id": 1500000000000000001, "number": "SCM-TianYanCha", "dblink": 41}]""", """
                {"number": "TianYanCha", "name": "天眼查", "platform": 5, "clientid": "new"}""");
        assertEquals(1, out.at("/records/isc_database_link").size());
        assertEquals(1, out.at("/records/isc_data_source").size());
        JsonNode link = find(out, "isc_database_link", "id", "41");
        assertEquals("new", link.path("appid").asText());
        // Input without a clientsecret does not overwrite the stored appsecret.
        assertEquals("keep", link.path("appsecret").asText());
        assertEquals(41, find(out, "isc_data_source", "number", "SCM-TianYanCha").path("dblink").asLong());
    }
}
