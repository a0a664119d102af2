/* Stand-in for the client application's services (com.ez.eclient.service). */
package com.ez.eclient.service.database;

import com.ez.eclient.service.EntityAdapterFactory;
import com.ez.eclient.service.IGenericEntity;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * The entities of a JSON file (an array of {"id", "type", "data"}), each adapted by the factory with its type, so that
 * "sqldb" entities become DatabaseInfo.
 */
public class DatabaseService {

    private final EntityAdapterFactory adapterFactory;
    private final Path entitiesFile;
    private volatile Map<UUID, Object> entities;

    public DatabaseService(EntityAdapterFactory adapterFactory, Path entitiesFile) {
        this.adapterFactory = adapterFactory;
        this.entitiesFile = entitiesFile;
    }

    public boolean isStarted() {
        return entities != null;
    }

    public void start() {
        Map<UUID, Object> read = new HashMap<>();
        try (Reader r = Files.newBufferedReader(entitiesFile)) {
            for (JsonValue v : Json.createReader(r).readArray()) {
                JsonObject e = (JsonObject) v;
                IGenericEntity entity = () -> e.getJsonObject("data");
                read.put(UUID.fromString(e.getString("id")), adapterFactory.create(entity, e.getString("type")));
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Can't read " + entitiesFile, ex);
        }
        entities = read;
    }

    public Map<UUID, Object> getEntities() {
        return entities;
    }
}
