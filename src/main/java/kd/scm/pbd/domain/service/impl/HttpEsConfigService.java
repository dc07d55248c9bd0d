/*
 * Carries out the three ES config jobs as REST calls to a search server whose URL comes from a
 * region-specific system property, with pbd.es.url as the fallback. dataSync builds bulk lines
 * from the entity's records first, then deletes and recreates the index with the config's mappings
 * and bulk-indexes the lines. dataUpdate adds the config's fields to its parent's mapping and
 * bulk-updates the parent's documents, and delIndex only deletes. Every request goes through send,
 * which turns HTTP errors into KDBizException and parses the JSON reply. bulk then counts the
 * outcome of each item into an EsSyncResult.
 */
package kd.scm.pbd.domain.service.impl;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsFieldMapping;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;
import kd.scm.pbd.domain.service.EsConfigService;

/**
 * Writes ES index configurations over HTTP to the search server at the setting pbd.es.url.<region>,
 * or pbd.es.url for every region.
 */
public class HttpEsConfigService implements EsConfigService {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private final String serverUrl;

    public HttpEsConfigService(String region) {
        // The region property wins; e.g. for region cn, pbd.es.url.cn is read, and pbd.es.url is
        // used only when that one is unset.
        this.serverUrl = System.getProperty("pbd.es.url." + region, System.getProperty("pbd.es.url"));
        if (serverUrl == null) {
            throw new KDBizException(ResManager.loadKDString("搜索服务地址（设置pbd.es.url）未设置。", "HttpEsConfigService_4",
                    "scm-pbd-domain"));
        }
    }

    @Override
    public EsSyncResult dataSync(EsConfig config) {
        String index = config.getIndexName();
        // The lines are built before the delete, so a failing record load or conversion throws
        // while the old index still exists.
        String lines = bulkLines("index", config);
        // With absentIsFine, a DELETE that answers 404 lets the first sync of a new index go on.
        send("DELETE", index, null, true);
        send("PUT", index, Map.of("mappings", Map.of("properties", properties(config))), false);
        return bulk(index, "index", lines);
    }

    @Override
    public EsSyncResult dataUpdate(EsConfig config) {
        // This needs a config with a parent, as EsConfig.isUpdate reports; the documents go into
        // the parent's index, not into one of their own.
        String index = config.getParent().getIndexName();
        String lines = bulkLines("update", config);
        // The _mapping PUT adds this config's fields to the existing mapping; if the server
        // refuses, send throws before any document is written.
        send("PUT", index + "/_mapping", Map.of("properties", properties(config)), false);
        return bulk(index, "update", lines);
    }

    @Override
    public EsSyncResult delIndex(EsConfig config) {
        String index = config.getIndexName();
        // A missing index counts as deleted, and other errors throw inside send, so a returned
        // result always reports success with count 0.
        send("DELETE", index, null, true);
        return new EsSyncResult(true, index, 0, ResManager.loadKDString("索引{0}已删除。", "HttpEsConfigService_0",
                "scm-pbd-domain", new Object[]{index}));
    }

    private Map<String, Object> properties(EsConfig config) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (EsFieldMapping mapping : config.getMappings()) {
            properties.put(mapping.getNumber(), mapping.toProperty());
        }
        return properties;
    }

    /** The bulk lines that index or update one document per matching record of the index entity. */
    private String bulkLines(String action, EsConfig config) {
        StringBuilder lines = new StringBuilder();
        DynamicObject[] records = BusinessDataServiceHelper.load(config.getIndexEntity(), config.getSelectProperties(),
                config.getFilters());
        try {
            for (DynamicObject record : records) {
                Map<String, Object> document = config.toDocument(record);
                // Each record gives two NDJSON lines: first the action with the _id taken from the
                // primary-key mapping, then the document, wrapped as doc for an update. E.g.
                // indexing id 7 gives {"index":{"_id":7}} followed by the document.
                lines.append(MAPPER.writeValueAsString(Map.of(action, Map.of("_id", config.documentId(document))))).append('\n')
                        .append(MAPPER.writeValueAsString("update".equals(action) ? Map.of("doc", document) : document)).append('\n');
            }
        } catch (IOException e) {
            // Jackson's JsonProcessingException is an IOException; it is rethrown as a
            // KDBizException that carries only its message.
            throw new KDBizException(e.getMessage());
        }
        return lines.toString();
    }

    /** Sends the bulk lines to the index and counts the documents written. */
    private EsSyncResult bulk(String index, String action, String lines) {
        int count = 0;
        String failure = null;
        // With no matching records, no request is sent, and the result is a success with count 0.
        if (!lines.isEmpty()) {
            for (JsonNode item : send("POST", index + "/_bulk", lines, false).path("items")) {
                JsonNode outcome = item.path(action);
                // Each item holds its outcome under the action name; a status below 300, such as
                // 200 or 201, counts as written.
                if (outcome.path("status").asInt() < 300) {
                    count++;
                } else if (failure == null) {
                    // Only the first failure is kept, as id: error; later failures only leave
                    // count lower.
                    failure = outcome.path("_id").asText() + ": " + outcome.path("error").asText();
                }
            }
        }
        String message = failure == null
                ? ResManager.loadKDString("索引{0}写入{1}条数据。", "HttpEsConfigService_1", "scm-pbd-domain", new Object[]{index, count})
                : ResManager.loadKDString("索引{0}写入{1}条数据，失败：{2}", "HttpEsConfigService_2", "scm-pbd-domain",
                new Object[]{index, count, failure});
        // Success means no item failed; count is still the number of documents actually written.
        return new EsSyncResult(failure == null, index, count, message);
    }

    /** Sends the request and returns the answer; a missing index is no error when absentIsFine. */
    private JsonNode send(String method, String path, Object body, boolean absentIsFine) {
        try {
            // Bulk lines arrive as a String and are sent as they are, maps are serialized to JSON,
            // and a null body sends no body at all.
            String text = body == null ? "" : body instanceof String ? (String) body : MAPPER.writeValueAsString(body);
            HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + "/" + path))
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text))
                    .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status of 300 or above throws, except 404 when absentIsFine is set, in which
            // case the parsed reply is returned.
            if (response.statusCode() >= 300 && !(absentIsFine && response.statusCode() == 404)) {
                throw new KDBizException(ResManager.loadKDString("搜索服务{0} {1}失败：{2}", "HttpEsConfigService_3",
                        "scm-pbd-domain", new Object[]{method, path, response.body()}));
            }
            // An empty reply becomes an empty JSON object, so path calls on it find nothing
            // instead of failing.
            return response.body().isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(response.body());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is turned into a
            // KDBizException.
            Thread.currentThread().interrupt();
            throw new KDBizException(e.getMessage());
        }
    }
}
