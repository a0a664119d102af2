/*
 * Holds the description of one project: its id and name, local path, database binding, two feature
 * flags, and optional type, mainframe flag, last build and JSON metadata. Every constructor chains
 * to the eight-argument one, which rejects a null id or name; all other values may be null. Type,
 * mainframe flag, metadata and last build can change later through setters. equals and hashCode
 * compare all twelve fields, mutable ones included, so changing one after the object is put in a
 * hash-based collection changes its hash.
 */
package com.ez.ezsource.connection.zkbridge.project;

import java.util.UUID;

import javax.json.JsonObject;

public class ZkProjectInfo {

    public static final String COPYRIGHT =
            "\n\nLicensed Materials - Property of Example Vendor\n" + "5737-B16\n" + "\ufffd\ufffd Copyright Example Vendor Inc. 2003, 2019.\n"
                    + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
                    + "restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n\n";

    private String name;
    private UUID id;
    private String localPath;
    private UUID dbId;
    private String database;
    private String databaseSchema;
    private boolean useBRD;
    private boolean useCross;
    /**
     * A boxed Long, so null stands for a type that was never set.
     */
    private Long pjType;
    /**
     * Defaults to false and is only changed through setOnMainframe.
     */
    private boolean onMainframe = false;
    private JsonObject metadataJson;
    private String lastBuild;

    public ZkProjectInfo(UUID id, String name, String localPath, UUID dbId, String database, String databaseSchema,
            boolean useBRD, boolean useCross) {
        // id is checked before name, so when both are null the exception message is "id".
        if (id == null) {
            throw new IllegalArgumentException("id");
        }

        if (name == null) {
            throw new IllegalArgumentException("name");
        }

        // The remaining values are stored without checks and may be null.
        this.localPath = localPath;
        this.id = id;
        this.name = name;
        this.dbId = dbId;
        this.database = database;
        this.databaseSchema = databaseSchema;
        this.useBRD = useBRD;
        this.useCross = useCross;
    }

    public ZkProjectInfo(UUID id, String name, String localPath, UUID dbId, String database, String databaseSchema,
            boolean useBRD, boolean useCross, String lastBuild) {
        this(id, name, localPath, dbId, database, databaseSchema, useBRD, useCross);
        // Delegates the common part, then adds the last build.
        this.lastBuild = lastBuild;
    }

    public ZkProjectInfo(UUID id, String name, String localPath, UUID dbId, String database, String databaseSchema,
            boolean useBRD, boolean useCross, JsonObject metadataJson) {
        this(id, name, localPath, dbId, database, databaseSchema, useBRD, useCross);
        // Delegates the common part, then adds the metadata; lastBuild stays null.
        this.metadataJson = metadataJson;
    }

    public ZkProjectInfo(UUID id, String name, String localPath, UUID dbId, String database, String databaseSchema,
            boolean useBRD, boolean useCross, String lastBuild, JsonObject metadataJson) {
        // Goes through the lastBuild constructor, so the two optional values are set one after the
        // other.
        this(id, name, localPath, dbId, database, databaseSchema, useBRD, useCross, lastBuild);
        this.metadataJson = metadataJson;
    }

    public String getName() {
        return name;
    }

    public String getlocalPath() {
        return localPath;
    }

    public UUID getId() {
        return id;
    }

    public UUID getDbId() {
        return dbId;
    }

    public String getDatabase() {
        return database;
    }

    public String getDatabaseSchema() {
        return databaseSchema;
    }

    public boolean useBRD() {
        return useBRD;
    }

    public boolean useCross() {
        return useCross;
    }

    public Long getProjectType() {
        return pjType;
    }

    public void setProjectType(Long pjType) {
        this.pjType = pjType;
    }

    public boolean isOnMainframe() {
        return onMainframe;
    }

    public void setOnMainframe(boolean onMainframe) {
        this.onMainframe = onMainframe;
    }

    public void setMetadataJson(JsonObject metadataJson) {
        this.metadataJson = metadataJson;
    }

    public JsonObject getMetadataJson() {
        return this.metadataJson;
    }
    
    public String getLastBuild() {
        return lastBuild;
    }
    
    public void setLastBuild(String lastBuild) {
        this.lastBuild = lastBuild;
    }

    @Override
    public String toString() {
        // Starts with the fully qualified class name, and appends null fields as the text "null".
        StringBuilder b = new StringBuilder(getClass().getName());
        b.append("[");
        b.append("id: ");
        b.append(id);
        b.append(", name: ");
        b.append(name);
        b.append(", dbId: ");
        b.append(dbId);
        b.append(", database: ");
        b.append(database);
        b.append(", database schema: ");
        b.append(databaseSchema);
        b.append(", useBRD: ");
        b.append(useBRD);
        b.append(", useCross: ");
        b.append(useCross);
        b.append(", projType: ");
        b.append(pjType);
        b.append(", onMainframe: ");
        b.append(onMainframe);
        b.append(", lastBuild: ");
        b.append(lastBuild);
        b.append(", metadata: ");
        // The metadata object is printed in full, so the result grows with its size.
        b.append(metadataJson);
        b.append("]");
        return b.toString();
    }

    @Override
    public int hashCode() {
        // Each field folds into the running result as 31 times result plus the field's hash, with
        // null counted as 0. For example, a null database turns the starting 1 into 31, and a null
        // schema then makes 961.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((database == null) ? 0 : database.hashCode());
        result = prime * result + ((databaseSchema == null) ? 0 : databaseSchema.hashCode());
        result = prime * result + ((dbId == null) ? 0 : dbId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((localPath == null) ? 0 : localPath.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (onMainframe ? 1231 : 1237);
        result = prime * result + ((pjType == null) ? 0 : pjType.hashCode());
        result = prime * result + (useBRD ? 1231 : 1237);
        result = prime * result + (useCross ? 1231 : 1237);
        result = prime * result + ((lastBuild == null) ? 0 : lastBuild.hashCode());
        // JsonObject is a Map, so its hash is the map hash of its entries.
        result = prime * result + ((metadataJson == null) ? 0 : metadataJson.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class check, so an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass())
            return false;
        ZkProjectInfo other = (ZkProjectInfo) obj;
        // Each reference field counts as equal when both sides are null or when equals says so;
        // one null and one set always differs.
        if (database == null) {
            if (other.database != null)
                return false;
        } else if (!database.equals(other.database))
            return false;
        if (databaseSchema == null) {
            if (other.databaseSchema != null)
                return false;
        } else if (!databaseSchema.equals(other.databaseSchema))
            return false;
        if (dbId == null) {
            if (other.dbId != null)
                return false;
        } else if (!dbId.equals(other.dbId))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (localPath == null) {
            if (other.localPath != null)
                return false;
        } else if (!localPath.equals(other.localPath))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (onMainframe != other.onMainframe)
            return false;
        if (pjType == null) {
            if (other.pjType != null)
                return false;
        } else if (!pjType.equals(other.pjType))
            return false;
        if (useBRD != other.useBRD)
            return false;
        if (useCross != other.useCross)
            return false;

        if (lastBuild == null) {
            if (other.lastBuild != null)
                return false;
        } else if (!lastBuild.equals(other.lastBuild))
            return false;

        // Same null-safe rule in one expression; JsonObject equality is map equality, so two
        // metadata objects with the same entries match.
        if (metadataJson == null ? other.metadataJson != null : !metadataJson.equals(other.metadataJson)) {
            return false;
        }
        return true;
    }

}
