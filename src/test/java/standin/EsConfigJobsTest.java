/*
 * Tests the datasync and delindex operations of pbd_esconfig against an index map kept in the
 * output's "indices". Datasync builds an index's field mapping from a config's pbd_esmapping rows
 * and writes one document per pbd_mallgoods record that passes the config's filtercondition. A
 * config with parentesconfig and ishandlebyparent writes into its parent's index instead of its
 * own. Delindex drops the indices. Failures come back in the result message, which for a sync run
 * is itself JSON text holding count, success and message.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Runs.run;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class EsConfigJobsTest {
    /**
     * Mapping 102 asks for an analyzer, a boost, a pinyin subfield and aggs. Mapping 103 is nested
     * over the goods' entryentity and takes its sku column. Config 201 indexes into "mallgoods"
     * with filter source = jd, so goods 1 and 2 match and goods 3 (source tm) does not. Config 202
     * has no indexkey and is handled by 201.
     */
    private static final String CONFIGS = """
            "bos_entityobject": [{"id": "pbd_mallgoods", "number": "pbd_mallgoods"}],
            "pbd_esmapping": [{"id": 101, "number": "goodsid", "datatype": "long", "mappingfield": "id"},
              {"id": 102, "number": "name", "datatype": "text", "mappingfield": "name", "withpinyin": true,
               "estokenizertype": "ik_max_word", "boost": "2", "aggs": true},
              {"id": 103, "number": "skus", "datatype": "nested", "mappingfield": "entryentity", "nests": "sku"},
              {"id": 104, "number": "status", "datatype": "keyword", "mappingfield": "status"}],
            "pbd_esconfig": [{"id": 201, "number": "goods", "indexkey": "mallgoods", "indexentity": "pbd_mallgoods",
               "filtercondition": {"source": "jd"}, "entryentity": [{"isprimarykey": true, "esmapping": 101}, {"esmapping": 102}, {"esmapping": 103}]},
              {"id": 202, "number": "goodsstatus", "indexentity": "pbd_mallgoods", "parentesconfig": 201, "ishandlebyparent": true,
               "filtercondition": {"source": "jd"}, "entryentity": [{"isprimarykey": true, "esmapping": 101}, {"esmapping": 104}]}],
            "pbd_mallgoods": [{"id": 1, "name": "笔记本", "source": "jd", "status": "C", "entryentity": [{"sku": "A1"}, {"sku": "A2"}]},
              {"id": 2, "name": "铅笔", "source": "jd", "status": "A"}, {"id": 3, "name": "橡皮", "source": "tm", "status": "C"}]""";
    /**
     * A ready-made "mallgoods" index that maps only goodsid and holds documents 1 and 2. It is
     * spliced in front of "operation", so it ends with a comma.
     */
    private static final String INDEX = """
            "indices": {"mallgoods": {"mappings": {"properties": {"goodsid": {"type": "long"}}},
              "documents": {"1": {"goodsid": 1}, "2": {"goodsid": 2}}}},""";

    /**
     * Returns the input text without running it, so tests can edit it with replace() first. The
     * indices argument is either empty or ends with ",".
     */
    private static String operateInput(String indices, String key, String ids) {
        return """
                {"records": {%s}, %s "operation": {"entity": "pbd_esconfig", "key": "%s", "ids": [%s]}}""".formatted(CONFIGS, indices, key, ids);
    }

    private static JsonNode operate(String indices, String key, String ids) throws Exception {
        return run(operateInput(indices, key, ids));
    }

    @Test
    void dataSyncCreatesTheIndexFromTheMappingsAndIndexesMatchingRecords() throws Exception {
        JsonNode out = operate("", "datasync", "201");
        // The result message is JSON inside a string, so it is parsed a second time.
        JsonNode message = new ObjectMapper().readTree(out.at("/result/message").asText());
        // The count of 2 is goods 1 and 2, the only ones with source jd.
        assertEquals(2, message.path("count").asInt());
        assertTrue(message.path("success").asBoolean());
        JsonNode properties = out.at("/indices/mallgoods/mappings/properties");
        assertEquals("long", properties.at("/goodsid/type").asText());
        assertEquals("ik_max_word", properties.at("/name/analyzer").asText());
        // The boost is given as the text "2" in the mapping and comes out as a number.
        assertEquals(2, properties.at("/name/boost").asInt());
        assertEquals("pinyin", properties.at("/name/fields/pinyin/analyzer").asText());
        assertEquals("keyword", properties.at("/name/fields/raw/type").asText());
        // The nested mapping 103 becomes an object whose properties hold sku as a keyword.
        assertEquals("keyword", properties.at("/skus/properties/sku/type").asText());
        JsonNode documents = out.at("/indices/mallgoods/documents");
        assertEquals(2, documents.size());
        assertEquals("笔记本", documents.at("/1/name").asText());
        // Nested entry rows keep their order, so index 1 holds the second sku, "A2".
        assertEquals("A2", documents.at("/1/skus/1/sku").asText());
        assertFalse(documents.has("3"));
    }

    @Test
    void dataSyncOfAConfigHandledByItsParentUpdatesTheParentsIndex() throws Exception {
        // Config 202 has no index of its own. Its sync must add the status field to the parent's
        // existing mapping and to documents 1 and 2, while the existing goodsid values stay.
        JsonNode out = operate(INDEX, "datasync", "202");
        JsonNode index = out.at("/indices/mallgoods");
        assertEquals("long", index.at("/mappings/properties/goodsid/type").asText());
        assertEquals("keyword", index.at("/mappings/properties/status/type").asText());
        assertEquals("C", index.at("/documents/1/status").asText());
        assertEquals(1, index.at("/documents/1/goodsid").asInt());
        assertEquals("A", index.at("/documents/2/status").asText());
    }

    @Test
    void delIndexRemovesEachConfigsIndex() throws Exception {
        // Both configs resolve to the one "mallgoods" index, so deleting for both leaves no index
        // at all.
        JsonNode out = operate(INDEX, "delindex", "201, 202");
        assertTrue(out.at("/result/success").asBoolean(), out.toString());
        assertEquals(0, out.path("indices").size());
    }

    @Test
    void syncFailuresAreReported() throws Exception {
        // The filter becomes the string "source = jd", which is not a JSON object. The sync fails
        // for config "goods" before it touches the index, so the seeded mapping and the two
        // documents stay as they were.
        JsonNode badFilter = run(operateInput(INDEX, "datasync", "201").replace("{\"source\": \"jd\"}", "\"source = jd\""));
        assertFalse(badFilter.at("/result/success").asBoolean());
        assertTrue(badFilter.at("/result/message").asText().startsWith("ES配置goods的过滤条件不是JSON对象"));
        assertEquals(2, badFilter.at("/indices/mallgoods/documents").size(), badFilter.toString());
        assertEquals("long", badFilter.at("/indices/mallgoods/mappings/properties/goodsid/type").asText());
        // replace() drops isprimarykey from both configs. Syncing 201 then fails with the exact
        // no-primary-key message and leaves the documents alone.
        JsonNode noKey = run(operateInput(INDEX, "datasync", "201").replace("\"isprimarykey\": true, ", ""));
        assertEquals("ES配置goods没有主键映射。", noKey.at("/result/message").asText());
        assertEquals(2, noKey.at("/indices/mallgoods/documents").size());
        // Only 202's filtercondition is removed, so all three goods are synced. 202 updates
        // documents in the parent's index, which holds only 1 and 2, so goods 3 fails with a
        // per-id line, success is false and count stays 2.
        JsonNode missing = run(operateInput(INDEX, "datasync", "202").replace("\"filtercondition\": {\"source\": \"jd\"}, \"entryentity\": [{\"isprimarykey\": true, \"esmapping\": 101}, {\"esmapping\": 104}]",
                "\"entryentity\": [{\"isprimarykey\": true, \"esmapping\": 101}, {\"esmapping\": 104}]"));
        JsonNode result = new ObjectMapper().readTree(missing.at("/result/message").asText());
        assertFalse(result.path("success").asBoolean());
        assertEquals(2, result.path("count").asInt());
        assertTrue(result.path("message").asText().contains("3: document 3 is missing"), result.toString());
    }
}
