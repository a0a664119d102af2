/* Stand-in for the client application's connection API (com.ez.ezsource.connection), which this library implements. */
package com.ez.ezsource.connection;

import com.ez.ezdao.api.DatabaseInfo;

import java.util.UUID;

import javax.json.JsonObject;

public class ProjectInfoFactory {

    private final ProjectInfo pi;

    /** Starts from a copy of an existing project info. */
    public ProjectInfoFactory(ProjectInfo projectInfo) {
        pi = new ProjectInfo(projectInfo);
    }

    public ProjectInfoFactory(boolean fill, String projectName, Long projectType, String localPath, DatabaseInfo databaseInfo,
            boolean useBRD, boolean useCross, UUID projectId) {
        pi = new ProjectInfo();
        pi.fill = fill;
        pi.projectName = projectName;
        pi.projectType = projectType;
        pi.localPath = localPath;
        pi.databaseInfo = databaseInfo;
        pi.useBRD = useBRD;
        pi.useCross = useCross;
        pi.projectId = projectId;
    }

    public void setUSeBRD(boolean useBRD) {
        pi.useBRD = useBRD;
    }

    public void setUseCross(boolean useCross) {
        pi.useCross = useCross;
    }

    public void setUMCDB(boolean umcdb) {
        pi.umcdb = umcdb;
    }

    public void setOnMainframe(boolean onMainframe) {
        pi.onMainframe = onMainframe;
    }

    public void setLastBuild(String lastBuild) {
        pi.lastBuild = lastBuild;
    }

    public void setMetadataJson(JsonObject metadataJson) {
        pi.metadataJson = metadataJson;
    }

    public ProjectInfo build() {
        return new ProjectInfo(pi);
    }
}
