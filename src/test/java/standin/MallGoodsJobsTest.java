/*
 * Tests the save of pbd_mallgoods and the save, upload and download operations of
 * pbd_mallgoodsstatus. Goods save turns each good's ecunit into a unitid, either through a
 * pmm_unitmapping row for the good's source or through an enabled measure unit of the same name.
 * It also stores one new mapping row for each new source and unit pair. On status records, with
 * ec_product_op set in the parameters, save takes mallstatus from audited pmm_ecprodaudit bills,
 * writes the status back to the goods and closes monitoring logs, while upload no longer puts
 * goods on shelf.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static standin.Runs.find;
import static standin.Runs.run;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class MallGoodsJobsTest {
    /**
     * Unit 13 is disabled. Mapping 21 maps the jd unit text straight to unit 11.
     */
    private static final String UNITS = """
            "bd_measureunits": [{"id": 11, "name": "个", "enable": "1", "status": "C"},
              {"id": 12, "name": "箱", "enable": "1", "status": "C"}, {"id": 13, "name": "台", "enable": "0", "status": "C"}],
            "pmm_unitmapping": [{"id": 21, "platform": "jd", "ecunit": "件", "unit": 11}]""";
    /**
     * G1 hits mapping 21. G2 matches enabled unit 12 by name. G3 and G4 share one tm pair whose
     * unit name matches only disabled unit 13. G5's unit is a single space.
     */
    private static final String GOODS = """
            [{"number": "G1", "source": "jd", "ecunit": "件"}, {"number": "G2", "source": "jd", "ecunit": "箱"},
             {"number": "G3", "source": "tm", "ecunit": "台"}, {"number": "G4", "source": "tm", "ecunit": "台"},
             {"number": "G5", "source": "jd", "ecunit": " "}]""";

    @Test
    void goodsSaveTakesUnitsFromMappingOrBaseUnitAndAddsOneMappingPerNewPair() throws Exception {
        JsonNode out = run("""
                {"records": {%s}, "operation": {"entity": "pbd_mallgoods", "key": "save", "records": %s}}""".formatted(UNITS, GOODS));
        assertEquals(11, find(out, "pbd_mallgoods", "number", "G1").path("unitid").asLong());
        // G2 has no mapping row, so its unit is found by name among the measure units.
        assertEquals(12, find(out, "pbd_mallgoods", "number", "G2").path("unitid").asLong());
        // The only unit with G3's name is disabled, so G3 gets no unitid.
        assertFalse(find(out, "pbd_mallgoods", "number", "G3").has("unitid"));
        assertFalse(find(out, "pbd_mallgoods", "number", "G5").has("unitid"));
        // The 3 rows are: the seeded row 21, a new jd row for G2's unit, and a single tm row
        // shared by G3 and G4. G5's blank unit adds no row.
        assertEquals(3, out.at("/records/pmm_unitmapping").size());
        // A new pair that found a unit gets mappingresult "1" and the unit id. A pair that found
        // none gets "2".
        assertEquals("1", find(out, "pmm_unitmapping", "ecunit", "箱").path("mappingresult").asText());
        assertEquals(12, find(out, "pmm_unitmapping", "ecunit", "箱").path("unit").asLong());
        assertEquals("2", find(out, "pmm_unitmapping", "ecunit", "台").path("mappingresult").asText());
    }

    @Test
    void unitMappingDeleteOptionSkipsTheMapping() throws Exception {
        // With option unitmappingdelete set to "true", no unit is resolved and no mapping row is
        // added.
        JsonNode out = run("""
                {"records": {%s}, "operation": {"entity": "pbd_mallgoods", "key": "save", "records": %s,
                 "option": {"unitmappingdelete": "true"}}}""".formatted(UNITS, GOODS));
        assertFalse(find(out, "pbd_mallgoods", "number", "G1").has("unitid"));
        assertEquals(1, out.at("/records/pmm_unitmapping").size());
    }

    @Test
    void statusDownloadPutsEveryRecordOffShelf() throws Exception {
        // Download sets mallstatus to "0" for every id, whatever ecstatus holds.
        JsonNode out = run("""
                {"records": {"pbd_mallgoodsstatus": [{"id": 1, "ecstatus": "1", "mallstatus": "1"}, {"id": 2, "mallstatus": "1"}]},
                 "operation": {"entity": "pbd_mallgoodsstatus", "key": "download", "ids": [1, 2]}}""");
        assertEquals("0", find(out, "pbd_mallgoodsstatus", "id", "1").path("mallstatus").asText());
        assertEquals("0", find(out, "pbd_mallgoodsstatus", "id", "2").path("mallstatus").asText());
    }

    @Test
    void statusSaveWithAuditSyncTakesNewestAuditedBillWritesBackAndClosesLogs() throws Exception {
        // With ec_product_op on, the newest audited (billstatus C) bill that covers a good decides
        // its status. For good 1 this is the older biztype "1" bill, because the newer bill is
        // still status A. For good 2 it is the newer biztype "2" bill. Good 3 is covered by no
        // bill.
        JsonNode out = run("""
                {"records": {
                  "pbd_mallgoods": [{"id": 1}, {"id": 2}, {"id": 3}],
                  "pmm_ecprodaudit": [
                    {"billstatus": "C", "biztype": "2", "auditdate": "2026-02-01 10:00:00", "entryentity": [{"goods": 2}]},
                    {"billstatus": "C", "biztype": "1", "auditdate": "2026-01-01 10:00:00", "entryentity": [{"goods": 1}, {"goods": 2}]},
                    {"billstatus": "A", "biztype": "2", "auditdate": "2026-03-01 10:00:00", "entryentity": [{"goods": 1}]}],
                  "pmm_goodsrulelog": [{"id": 61, "goodsid": 1, "dealstatus": "A"}, {"id": 62, "goodsid": 2, "dealstatus": "A"},
                    {"id": 63, "goodsid": 9, "dealstatus": "A"}]},
                 "parameters": {"UUPIH+47DAK": {"ec_product_op": true}},
                 "operation": {"entity": "pbd_mallgoodsstatus", "key": "save", "records": [
                   {"mallgoods": 1, "ecstatus": "1"}, {"mallgoods": 2, "ecstatus": "1"}, {"mallgoods": 3, "ecstatus": "0"}]}}""");
        JsonNode first = find(out, "pbd_mallgoodsstatus", "mallgoods", "1");
        assertEquals("1", first.path("mallstatus").asText());
        assertEquals("0", find(out, "pbd_mallgoodsstatus", "mallgoods", "2").path("mallstatus").asText());
        assertEquals("0", find(out, "pbd_mallgoodsstatus", "mallgoods", "3").path("mallstatus").asText());
        // The goods record gets the id of its status record in statusinfo.
        assertEquals(first.path("id"), find(out, "pbd_mallgoods", "id", "1").path("statusinfo"));
        // Logs 61 and 62 are closed with different remarks, one for a good that is on shelf and
        // one for a good taken off. Log 63 belongs to good 9, which is not saved, so it stays A.
        assertEquals("C", find(out, "pmm_goodsrulelog", "id", "61").path("dealstatus").asText());
        assertEquals("因商品相关信息调整，未达到阈值/生成新的监控日志，作废监控日志", find(out, "pmm_goodsrulelog", "id", "61").path("remark").asText());
        assertEquals("因电商端下架商品，作废监控日志", find(out, "pmm_goodsrulelog", "id", "62").path("remark").asText());
        assertEquals("A", find(out, "pmm_goodsrulelog", "id", "63").path("dealstatus").asText());
    }

    @Test
    void statusSaveWithoutTheParameterCopiesEcStatus() throws Exception {
        // Without the parameter, mallstatus copies ecstatus "1", even though an audited biztype
        // "2" bill covers good 1.
        JsonNode out = run("""
                {"records": {"pmm_ecprodaudit": [{"billstatus": "C", "biztype": "2", "auditdate": "2026-01-01", "entryentity": [{"goods": 1}]}]},
                 "operation": {"entity": "pbd_mallgoodsstatus", "key": "save", "records": [{"mallgoods": 1, "ecstatus": "1"}]}}""");
        assertEquals("1", find(out, "pbd_mallgoodsstatus", "mallgoods", "1").path("mallstatus").asText());
    }

    @Test
    void statusUploadPutsOnShelfOnlyWithoutAuditSync() throws Exception {
        // The %s takes an optional parameters member, which must end with a comma.
        String input = """
                {"records": {"pbd_mallgoodsstatus": [{"id": 1, "mallstatus": "0"}, {"id": 2, "mallstatus": "0"}]}, %s
                 "operation": {"entity": "pbd_mallgoodsstatus", "key": "upload", "ids": [1, 2]}}""";
        JsonNode off = run(input.formatted(""));
        assertEquals("1", find(off, "pbd_mallgoodsstatus", "id", "1").path("mallstatus").asText());
        assertEquals("1", find(off, "pbd_mallgoodsstatus", "id", "2").path("mallstatus").asText());
        // With ec_product_op on, upload leaves record 1 at mallstatus "0".
        JsonNode on = run(input.formatted("\"parameters\": {\"UUPIH+47DAK\": {\"ec_product_op\": true}},"));
        assertEquals("0", find(on, "pbd_mallgoodsstatus", "id", "1").path("mallstatus").asText());
    }
}
