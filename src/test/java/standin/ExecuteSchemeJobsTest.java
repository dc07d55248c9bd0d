/*
 * Tests pbd_dataexecutescheme save, delete, enable and disable, plus the audit of pbd_rficontent.
 * The scheme operations keep a JSON list of the operatekeys of enabled schemes for each entity in
 * cache region scm-multijoint, under "opbizrule." plus the entity. SCHEMES seeds enabled schemes
 * 81 (pur_order, audit) and 82 (pur_receipt, save), and scheme 83 (pur_order, submit), whose
 * enable flag each test sets.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Runs.find;
import static standin.Runs.run;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class ExecuteSchemeJobsTest {
    /**
     * The %s stands for scheme 83's enable value. SCHEMES must be formatted with it before it is
     * spliced into an input.
     */
    private static final String SCHEMES = """
            "bos_entityobject": [{"id": "pur_order", "number": "pur_order"}, {"id": "pur_receipt", "number": "pur_receipt"}],
            "pbd_dataexecuteservice": [{"id": 71, "servicetype": "plugin"}],
            "pbd_dataexecutescheme": [{"id": 81, "entity": "pur_order", "operatekey": "audit", "enable": "1"},
              {"id": 82, "entity": "pur_receipt", "operatekey": "save", "enable": "1"},
              {"id": 83, "entity": "pur_order", "operatekey": "submit", "enable": "%s"}]""";

    /**
     * Formats twice: first the enable flag into SCHEMES, then SCHEMES, the key and the ids into
     * the input.
     */
    private static JsonNode operate(String key, String ids, String enabled) throws Exception {
        return run("""
                {"records": {%s}, "operation": {"entity": "pbd_dataexecutescheme", "key": "%s", "ids": [%s]}}"""
                .formatted(SCHEMES.formatted(enabled), key, ids));
    }

    /**
     * Gives "none" when the cache key is absent. This tells an entity that was never written apart
     * from one written as the empty list "[]".
     */
    private static String rules(JsonNode out, String entity) {
        return out.at("/cache/scm-multijoint/opbizrule." + entity).asText("none");
    }

    @Test
    void rfiAuditNumbersOnFromTheAuditedRows() throws Exception {
        // Rows 1 and 2 already hold seqnumbers 1 and 2. Auditing 3 and 4 continues the numbering
        // after 2 and sets the audited rows to status C.
        JsonNode out = run("""
                {"records": {"pbd_rficontent": [{"id": 1, "status": "A", "seqnumber": 1}, {"id": 2, "status": "C", "seqnumber": 2}, {"id": 3}, {"id": 4}]},
                 "operation": {"entity": "pbd_rficontent", "key": "audit", "ids": [3, 4]}}""");
        assertEquals(3, find(out, "pbd_rficontent", "id", "3").path("seqnumber").asInt());
        assertEquals(4, find(out, "pbd_rficontent", "id", "4").path("seqnumber").asInt());
        assertEquals("C", find(out, "pbd_rficontent", "id", "4").path("status").asText());
    }

    @Test
    void schemeSaveChecksFieldsAndPluginsThenStoresTheRuleSet() throws Exception {
        // S1 lacks fields such as executeinterface. S2 names a plugin class that cannot be found
        // and has one entry whose config is not JSON. S3 names standin.Start, which exists, so
        // only S3 passes the checks.
        JsonNode out = run("""
                {"records": {%s}, "operation": {"entity": "pbd_dataexecutescheme", "key": "save", "records": [
                  {"number": "S1", "entity": "pur_order", "executetype": "operateevent", "operatekey": "audit", "enable": "1"},
                  {"number": "S2", "entity": "pur_order", "executetype": "operateevent", "operatekey": "save", "executeinterface": "push",
                   "executeservice": 71, "entryentity": [{"executeserviceconfig": "{\\"executePlugin\\": \\"x.NoPlugin\\"}"},
                   {"executeserviceconfig": "no json"}]},
                  {"number": "S3", "entity": "pur_order", "executetype": "operateevent", "operatekey": "push", "executeinterface": "push",
                   "enable": "1", "executeservice": 71, "entryentity": [{"executeserviceconfig": "{\\"executePlugin\\": \\"standin.Start\\"}"}]}]}}"""
                .formatted(SCHEMES.formatted("0")));
        // The first error is the missing-field message that S1 causes.
        assertEquals("操作标识、执行接口，等字段没有录入数据。", out.at("/result/errors/0").asText());
        String plugins = out.at("/result/errors/1").asText();
        assertTrue(plugins.startsWith("插件部署检查失败，") && plugins.contains("x.NoPlugin"), plugins);
        // Splitting on the plugin-check phrase shows that it occurs exactly twice in the second
        // error.
        assertEquals(2, plugins.split("插件部署检查失败").length - 1);
        // Seeds 81 to 83 fill positions 0 to 2. S3 at position 3, with a total size of 4, shows
        // that S1 and S2 were not stored.
        assertEquals("S3", out.at("/records/pbd_dataexecutescheme/3/number").asText());
        assertEquals(4, out.at("/records/pbd_dataexecutescheme").size());
        // Scheme 83 is seeded as disabled here, so pur_order's list holds only audit (81) and push
        // (S3).
        assertEquals("[\"audit\",\"push\"]", rules(out, "pur_order"));
    }

    @Test
    void deleteRebuildsTheRuleSet() throws Exception {
        // Deleting 81 with 83 enabled leaves [submit] for pur_order. pur_receipt's key is never
        // written, which shows only the deleted schemes' entities are rebuilt.
        JsonNode out = operate("delete", "81", "1");
        assertEquals(2, out.at("/records/pbd_dataexecutescheme").size());
        assertEquals("[\"submit\"]", rules(out, "pur_order"));
        assertEquals("none", rules(out, "pur_receipt"));
    }

    @Test
    void enableRebuildsTheRuleSet() throws Exception {
        // Enabling 83 adds submit after audit, following scheme order.
        assertEquals("[\"audit\",\"submit\"]", rules(operate("enable", "83", "0"), "pur_order"));
    }

    @Test
    void disableLeavesAnEntityWithoutEnabledSchemesAnEmptyListAndKeepsTheOthers() throws Exception {
        // Disabling 82 leaves pur_receipt with no enabled scheme, which is stored as an empty list
        // rather than removed.
        JsonNode out = operate("disable", "81, 82", "1");
        assertEquals("[\"submit\"]", rules(out, "pur_order"));
        assertEquals("[]", rules(out, "pur_receipt"));
        // Disabling only 82 does not touch pur_order, so its key is absent from the cache.
        JsonNode last = operate("disable", "82", "1");
        assertEquals("[]", rules(last, "pur_receipt"));
        assertFalse(last.at("/cache/scm-multijoint").has("opbizrule.pur_order"));
    }
}
