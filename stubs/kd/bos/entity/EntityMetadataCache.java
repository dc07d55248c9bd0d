package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in of the host platform's metadata cache: reads metadata/&lt;entity&gt;.json from the
 * class path once. An entity without a file has no fields and no operations.
 */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entity) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            ObjectMapper mapper = new ObjectMapper();
            return new MainEntityType(entity, in == null ? mapper.createObjectNode() : mapper.readTree(in));
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entity + " can't be read", e);
        }
    }
}
