/* Stand-in for the client application's services (com.ez.eclient.service). */
package com.ez.eclient.service.rsrv.mfprojects;

/** The CCS reader of the Mainframe Projects service's endpoints; the client application hands one in. */
public interface IMainframeProjectsService {

    boolean isStarted();

    void start();

    String getProjectListEndpoint(boolean useAccessControl);

    String getCheckProjectsEndpoint(boolean useAccessControl);
}
