/* Stand-in for the client application's connection API (com.ez.ezsource.connection), which this library implements. */
package com.ez.ezsource.connection;

import com.ez.ezdao.api.DatabaseInfo;

import java.util.UUID;

import javax.json.JsonObject;

/** What a ProjectInfoFactory built: a project as the client application reads it. */
public class ProjectInfo {

    boolean fill;
    String projectName;
    Long projectType;
    String localPath;
    DatabaseInfo databaseInfo;
    boolean useBRD;
    boolean useCross;
    UUID projectId;
    boolean umcdb;
    boolean onMainframe;
    String lastBuild;
    JsonObject metadataJson;

    ProjectInfo() {
    }

    ProjectInfo(ProjectInfo p) {
        fill = p.fill;
        projectName = p.projectName;
        projectType = p.projectType;
        localPath = p.localPath;
        databaseInfo = p.databaseInfo;
        useBRD = p.useBRD;
        useCross = p.useCross;
        projectId = p.projectId;
        umcdb = p.umcdb;
        onMainframe = p.onMainframe;
        lastBuild = p.lastBuild;
        metadataJson = p.metadataJson;
    }

    public String getProjectName() {
        return projectName;
    }

    public Long getProjectType() {
        return projectType;
    }

    public String getLocalPath() {
        return localPath;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    public boolean useBRD() {
        return useBRD;
    }

    public boolean useCross() {
        return useCross;
    }

    public UUID getProjectId() {
        return projectId;
    }

    public boolean isOnMainframe() {
        return onMainframe;
    }

    public String getLastBuild() {
        return lastBuild;
    }

    public JsonObject getMetadataJson() {
        return metadataJson;
    }

    /** The ServerType of the project's database server type; null for a project without a database. */
    public ServerType getDbEngine() {
        return databaseInfo == null ? null : ServerType.fromString(databaseInfo.getServerType());
    }

    @Override
    public String toString() {
        return "ProjectInfo[" + projectName + ", id: " + projectId + ", type: " + projectType + "]";
    }
}
