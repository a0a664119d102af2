package com.ez.ezsource.connection.zkbridge.project.sso;

import com.ez.eclient.service.Pair;
import com.ez.eclient.service.rsrv.mfprojects.IMainframeProjectsService;
import com.ez.ezsource.connection.zkbridge.project.ProjectState;
import com.ez.ezsource.connection.zkbridge.project.Versions;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectInfo;

import java.util.List;
import java.util.function.Supplier;

/**
 * Provider of the zk projects list, read from the Mainframe Projects service.
 */
public interface IMFProjectsService {

	void start();

	void shutdown();

	boolean isStarted();

	List<ZkProjectInfo> getAllProjectsInfo();

	/**
	 * @return name, type and id of each project
	 */
	List<String[]> getAllProjects();

	/**
	 * @return the names of the projects that are on the mainframe
	 */
	List<String> getAllMainframeProjects();

	/**
	 * @param supplier the user's name, and whether it is to be used
	 */
	void setIdentity(Supplier<Pair<String, Boolean>> supplier);

	void setCCSReader(IMainframeProjectsService srv);

	void addMFServiceErrorListener(ErrorListener errorListener);

	void removeMFServiceErrorListener(ErrorListener errorListener);

	void addMFProjectsListener(ListChangedListener listener);

	void removeMFProjectsListener(ListChangedListener listener);

	ProjectState checkProject(String project, Versions vers);
}
