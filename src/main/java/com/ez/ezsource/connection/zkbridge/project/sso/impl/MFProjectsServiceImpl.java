package com.ez.ezsource.connection.zkbridge.project.sso.impl;

import com.ez.eclient.service.Pair;
import com.ez.eclient.service.rsrv.mfprojects.IMainframeProjectsService;
import com.ez.ezsource.connection.zkbridge.project.ProjectState;
import com.ez.ezsource.connection.zkbridge.project.Versions;
import com.ez.ezsource.connection.zkbridge.project.ZkProjectInfo;
import com.ez.ezsource.connection.zkbridge.project.sso.ChangeEvent;
import com.ez.ezsource.connection.zkbridge.project.sso.ErrorEvent;
import com.ez.ezsource.connection.zkbridge.project.sso.ErrorListener;
import com.ez.ezsource.connection.zkbridge.project.sso.HttpRequestRunnable;
import com.ez.ezsource.connection.zkbridge.project.sso.IMFProjectsService;
import com.ez.ezsource.connection.zkbridge.project.sso.ListChangedListener;
import com.sun.jna.platform.win32.Netapi32Util;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface implementation for provider of the zk projects list. See also {@link IMFProjectsService}
 *
 */
public class MFProjectsServiceImpl implements IMFProjectsService {

	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5737-B16\n"
			+ "\ufffd Copyright IBM Corp. 2003, 2021.\n" + "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.";

	private static final Logger L = LoggerFactory.getLogger(MFProjectsServiceImpl.class);

	/**
	 * If TRUE, IMainFrameProjectsService is asked for the endpoints in access control mode and the request asks for
	 * access control; If FALSE, access control is not requested.
	 */
	public static final String USE_ACCESS_CONTROL = "use.access.control";

	/**
	 * Used to get the identity of the user
	 */
	public static final String WHOAMI_SUPPLIER = "whoami.supplier";

	/**
	 * HTTPRequestRunnable used to query URL of the zk bridge REST service; when missing, a default one is used.
	 */
	public static final String HTTPREQUEST_RUNNABLE = "request.runnable";

	/**
	 * Regex list to filter the project list. If NOT found, the project will be removed from the list. Only this or
	 * BLACKLIST should be used (not both).
	 */
	public static final String WHITELIST = "whitelist";

	/**
	 * Regex list to filter the project list. If found, the project will be removed from the list. Only this or
	 * WHITELIST should be used (not both).
	 */
	public static final String BLACKLIST = "blacklist";

	/**
	 * Key for the folder for storing data
	 */
	public static final String DATAFOLDER = "datafolder";

	/**
	 * Service with mainframe projects configured in CCS
	 */
	public static final String CCSSERVICE = "ccsreader";

	/**
	 * key used for URL of the Mainframe Projects service. Configured service will query this endpoint and parse data to
	 * get zk projects names. If not set, the endpoint is get from CCSREADER service
	 */
	public static final String MFPROJ_URL = "mfproj.url";

	/**
	 * key used for URL of the Mainframe Projects service. Configured service will query this endpoint and parse data to
	 * get if a zk project exists; if not set, the endpoint is get from CCSREADER service
	 */
	public static final String MFPROJ_CHECK_URL = "mfproj.check.url";

	/**
	 * Key for string used to force the domain name; when not provided, the domain name is guessed.
	 */
	private static final String DOMAIN_P = "FORCED_DOMAIN";

	/**
	 * Operating system
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase();

	/**
	 * refresh time accepted as a property
	 */
	private static final String REFRESH_TIME_PROP_NAME = "ad.projects.refreshTime";

	/**
	 * to be set to true if service to be called has access control implemented
	 */
	private boolean useAccessControl = false;
	/**
	 * Remembers the last forced domain only to decide whether a change is logged at info or debug
	 * level.
	 */
	private volatile String forcedDomain = null;

	private String mfProjURL;
	private IMainframeProjectsService ccsSrv;
	private HttpRequestRunnable reqRunn;
	private volatile Supplier<Pair<String, Boolean>> whoAmISupplier;
	/**
	 * Each refresh replaces this with a new list; getAllProjectsInfo hands out the current
	 * instance itself.
	 */
	volatile List<ZkProjectInfo> projects = new ArrayList<>();
	private final Set<ErrorListener> errorListeners = new CopyOnWriteArraySet<>();
	private Set<ListChangedListener> listeners = new CopyOnWriteArraySet<>();

	private Set<String> whiteList, blackList;

	private static enum State {
		Created, Initialized, Started, Destroyed;
	}

	private volatile State state = State.Created;

	private UpdateThread updateTh;
	private String mfProjCheckURL;

	public MFProjectsServiceImpl() {

	}

	@Override
	public synchronized void start() {
		// Only a Created service is initialized here; a Destroyed one is never restarted by
		// start().
		switch (state) {
		case Created:
			initAndStart();
			break;

		case Initialized:
			L.warn("service is correct initialized and starting; do not try to start it again!");
			break;

		case Started:
			L.warn("service already started!");
			break;

		case Destroyed:
			L.error("service was destroyed; why is started again?!");
			break;

		default:
			L.warn("unknown state for service: {}", state);
			break;
		}
	}

	/**
	 * Method performing initialization and then starting service. It is called from the start() method and also with
	 * inside other methods which changes the data used by the service (user, reader, URL)
	 */
	private void initAndStart() {
		// Order matters: state is Initialized during the blocking fetch and Started before
		// listeners are told, so listeners see isStarted() true.
		AboutMe me = whoAmI();
		boolean ok = checkPrereq(me);
		if (ok) {
			state = State.Initialized;
			boolean notify = getProjects(me);
			state = State.Started;
			if (notify)
				fireMFListChanged();
			// setAlive(false) interrupts the old thread's sleep, so it leaves its loop before the
			// new one starts.
			if (updateTh != null)
				updateTh.setAlive(false);
			updateTh = new UpdateThread(me);
			updateTh.start();
		} else {
			// State is left unchanged, so a later start() or setter call can try again.
			L.error("cannot continue as service is not correct initialized!");
			fireMFServiceErrorEvent(new RuntimeException(
					"Cannot continue as facade to Mainframe Projects service is not initialized! Please check log files for details!"));
		}
	}

	/**
	 * Passes if the CCS service is started (it is started here if needed) or a non-empty URL is
	 * set; the URL alone is enough even when the CCS service fails to start.
	 */
	private boolean checkPrereq(AboutMe me) {
		boolean ok = false;
		if (ccsSrv == null && (mfProjURL == null || mfProjURL.isEmpty())) {
			L.error("both service reading from CSS and URL needed to access MF Projects list are null!");
		} else {
			if (ccsSrv != null && mfProjURL != null && !mfProjURL.isEmpty()) {
				L.info("both ccsReader and project's list URL are specified! URL will prevail");
			}
			if (ccsSrv != null) {
				if (!ccsSrv.isStarted()) {
					ccsSrv.start();
					if (ccsSrv.isStarted())
						ok = true;
				} else
					ok = true;
			}
		}
		if (!ok) {
			ok = mfProjURL != null && !mfProjURL.isEmpty();
		}
		return ok;
	}

	@Override
	public synchronized void shutdown() {
		if (updateTh != null)
			updateTh.setAlive(false);
		if (projects != null) {
			projects.clear();
			projects = new ArrayList<>();
		}
		if (ccsSrv != null) {
			if (ccsSrv.isStarted()) {
				L.info("service reading from CSS URL of MF Projects is still started!");
			}
			// The CCS service is only dropped, not stopped.
			ccsSrv = null;
		}
		state = State.Destroyed;
	}

	/**
	 * Only logs; callers still get the current list, which is empty until the first fetch ends.
	 */
	private synchronized void checkstate() {
		if (!state.equals(State.Started)) {
			L.info("projects service not ready yet (state={}); check later!", state);
		}
	}

	@Override
	public List<ZkProjectInfo> getAllProjectsInfo() {
		L.trace("getAllProjectInfo()");
		checkstate();
		return projects;
	}

	@Override
	public List<String[]> getAllProjects() {
		L.trace("getAllProjects()");
		checkstate();

		List<String[]> lst = new ArrayList<>();
		for (ZkProjectInfo pinfo : projects) {
			// Each entry is {name, type, id}; type and id must not be null.
			String[] props = new String[3];
			props[0] = pinfo.getName();
			props[1] = pinfo.getProjectType().toString();
			props[2] = pinfo.getId().toString();
			lst.add(props);
		}
		L.trace("list of projects: {}", lst);
		return lst;
	}

	@Override
	public List<String> getAllMainframeProjects() {
		L.trace("getAllMainframeProjects()");
		checkstate();
		List<String> lst = new ArrayList<>();
		for (ZkProjectInfo pinfo : projects) {
			// Projects whose type equals 16384 are left out; a null type is kept.
			if (pinfo.getProjectType() == null || !pinfo.getProjectType().equals(Long.valueOf("16384"))) {
				lst.add(pinfo.getName());
			}
		}
		L.trace("list of projects: {}", lst);
		return lst;
	}

	/**
	 * get projects from remote service. This is a blocking call until list of projects is retrieved.
	 * 
	 * @return true if the listeners should be notified about changes in the list
	 */
	private boolean getProjects(AboutMe whoAmI) {
		L.trace("ask mf projects service for projects details");
		boolean notify = false;
		try {
			// A URL set directly wins over the one from the CCS service.
			String urlEndp = mfProjURL;
			if (urlEndp == null || urlEndp.isEmpty()) {
				urlEndp = getMfProjServURL(MFPROJ_URL);
			}
			if (urlEndp == null || urlEndp.isEmpty()) {
				L.debug("unknown URL; cannot get projects list!");
				throw new RuntimeException(
						"Cannot connect Mainframe Projects service (URL is null)! Please check settings from CCS!");
			}
			String url = preparePrjListURL(urlEndp, whoAmI, true);
			Object data = executeRequest(reqRunn, url, null);
			if (data != null) {
				List<ZkProjectInfo> tmp = parseResponse((String) data);
				tmp = filterProjects(tmp);
				// Listeners are notified only when the filtered list differs by equals() from the
				// current one.
				notify = !projects.equals(tmp);
				synchronized (this) {
					projects = tmp;
				}
			} else {
				L.info("no data returned from service; clear projects list");
				// A null response always clears the list and asks for notification.
				synchronized (this) {
					projects = new ArrayList<>();
					notify = true;
				}
			}

		} catch (Throwable t) {
			// Any failure empties the list and fires both events here; notify normally stays
			// false, so callers do not fire a second LIST event.
			L.error("Error getting projects from service. Projects list will be empty!", t);
			synchronized (this) {
				projects = new ArrayList<>();
			}
			fireMFServiceErrorEvent(t);
			fireMFListChanged();
		}
		L.trace("listeners should be notified about changes in list: {}", notify);
		return notify;
	}

	/**
	 * gets the URL of the mainframe projects REST service.
	 * 
	 * @param urlKey
	 *            the key used to define the service. Possible values: MFPROJ_URL or MFPROJ_CHECK_URL
	 * @return {@link String} the URL for the REST service
	 */
	private String getMfProjServURL(String urlKey) {
		// Returns null when there is no CCS service, it is not started, or the key is unknown.
		String url = null;
		if (ccsSrv != null) {
			if (!ccsSrv.isStarted()) {
				L.error("CCS mf projects service is not started! cannot find URL to ask for list of projects.");
			} else if (MFPROJ_URL.equals(urlKey)) {
				url = ccsSrv.getProjectListEndpoint(useAccessControl);
			} else if (MFPROJ_CHECK_URL.equals(urlKey)) {
				url = ccsSrv.getCheckProjectsEndpoint(useAccessControl);
			} else {
				L.warn("unknown urlKey: {}!", urlKey);
			}
		}
		return url;
	}

	private List<ZkProjectInfo> filterProjects(List<ZkProjectInfo> prjs) {
		List<ZkProjectInfo> ret = new ArrayList<>();
		if (prjs != null) {
			StringBuilder sb = new StringBuilder();
			L.trace("filtering list (whitelist: {}; blacklist: {})", whiteList, blackList);
			for (ZkProjectInfo prj : prjs) {
				boolean accepted;
				// When both lists are set, the whitelist wins and the blacklist is ignored.
				if (whiteList == null && blackList != null) {
					// accept all projects that are not in blacklist
					accepted = !containsRegex(prj.getName(), blackList);
				} else if (whiteList != null) {
					// accept only project in whitelist
					accepted = containsRegex(prj.getName(), whiteList);
				} else {
					// there is no blacklist and no whitelist defined; return all projects
					accepted = true;
				}
				if (accepted) {
					ret.add(prj);
					sb.append(prj.getName());
					sb.append(",");
				}
			}
			// Drops the trailing comma, e.g. "A,B," becomes "A,B".
			if (sb.length() > 0) {
				int index = sb.lastIndexOf(",");
				if (index > -1)
					sb.deleteCharAt(index);
			}
			L.info("filtered projects: [{}]", sb.toString());
		} else {
			L.info("no projects read from data returned from MainframeProjects service");
		}
		return ret;
	}

	/**
	 * test if a String equals or matches one of the elements from the Collection list
	 * 
	 * @param string:
	 *            the String object which will be tested against the elements from the Collection list
	 * @param list
	 *            : the Collection with the list of strings. The list elements can be regular expressions.
	 * @return true if the string equals or matches at least one of elements from the collection
	 */
	private static boolean containsRegex(String string, Collection<String> list) {
		boolean retVal = false;
		for (String element : list) {
			// Exact equality is tried first, so names with regex characters still match literally;
			// Pattern.matches needs the whole name to match, e.g. "PRJ.*" matches "PRJ1" but "PRJ"
			// does not. An invalid pattern throws PatternSyntaxException.
			if (element.equals(string) || Pattern.matches(element, string)) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * The response must be a JSON object whose "data" member is the projects array.
	 */
	private List<ZkProjectInfo> parseResponse(String data) {
		JsonReader reader = Json.createReader(new StringReader(data));
		JsonObject root = reader.readObject();
		return Translate.projectsFromJSON(root.getJsonArray("data"));
	}

	/**
	 * Parameters always go in this order, e.g.
	 * prefix?info=true&user=u&domain=d&os=linux&accessCtrl=true; user and domain are left out when
	 * the name is null.
	 */
	private String preparePrjListURL(String url, AboutMe whoAmI, boolean fullInfo) {
		List<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<String, String>("info", String.valueOf(fullInfo)));
		if (whoAmI != null && whoAmI.name != null) {
			params.add(new Pair<String, String>("user", whoAmI.name));
			if (whoAmI.domain != null) {
				params.add(new Pair<String, String>("domain", whoAmI.domain));
			}
		}
		params.add(new Pair<String, String>("os", OS));
		if (useAccessControl) {
			params.add(new Pair<String, String>("accessCtrl", "true"));
		}

		return prepareURL(url, params);
	}

	/**
	 * A null prefix throws; an encoding error is only logged and returns the URL built so far.
	 */
	private static String prepareURL(String prefix, List<Pair<String, String>> params) {
		if (prefix == null)
			throw new RuntimeException("Mainframe Projects service cannot be accessed!", null);
		String url = null;
		try {
			url = prefix;
			if (params != null && params.size() > 0) {
				url += "?";
				int no = 1;
				for (Pair<String, String> parameter : params) {
					String paramName = parameter.getLeft();
					String paramVal = parameter.getRight();
					url += paramName + "=" + URLEncoder.encode(paramVal, "UTF-8");
					// Puts "&" between parameters but not after the last one.
					if (no < params.size()) {
						url += "&";
						no++;
					}
				}
			}

		} catch (Exception e) {
			L.error("error preparing url. prefix={}; params={}, paramValue={}", prefix, params, e);
		}
		return url;
	}

	private Object executeRequest(HttpRequestRunnable runn, String url, String body) throws Throwable {
		// Without a configured runnable, a new default one is made for each call.
		if (runn == null) {
			L.info("default HttpRequest used");
			runn = new HttpReqRunn();
		}
		Object data = runn.runRequest(url, body);
		L.trace("returned data: {}", data);
		return data;
	}

	/**
	 * Replaces every setting: missing keys set fields to null (access control to false), and
	 * values of the wrong type throw ClassCastException. Nothing is restarted here.
	 */
	public synchronized void setProperties(Map<String, Object> properties) {
		useAccessControl = (Boolean) properties.getOrDefault(USE_ACCESS_CONTROL, false);
		reqRunn = (HttpRequestRunnable) properties.get(HTTPREQUEST_RUNNABLE);
		whoAmISupplier = (Supplier<Pair<String, Boolean>>) properties.get(WHOAMI_SUPPLIER);
		ccsSrv = (IMainframeProjectsService) properties.get(CCSSERVICE);
		mfProjURL = (String) properties.get(MFPROJ_URL);
		mfProjCheckURL = (String) properties.get(MFPROJ_CHECK_URL);
		whiteList = (Set<String>) properties.get(WHITELIST);
		blackList = (Set<String>) properties.get(BLACKLIST);
	}

	/**
	 * The supplier's Boolean says whether its name is used; true with a null name returns null, so
	 * no user is sent. False falls back to the system user.
	 */
	private AboutMe whoAmI() {
		AboutMe aboutMe = null;
		if (whoAmISupplier != null) {
			L.debug("using provided whoAmISupplier");
			Pair<String, Boolean> pair = whoAmISupplier.get();
			if (pair.getRight()) {
				String name = pair.getLeft();
				if (name == null)
					return null;
				aboutMe = new AboutMe(pair.getLeft(), "");
			}
		}
		if (aboutMe == null) {
			// default behavior
			L.debug("guessing user and domain");
			aboutMe = getSystemMe();
		}
		return aboutMe;
	}

	/**
	 * The FORCED_DOMAIN system property overrides the domain lookup; otherwise only Windows asks
	 * the domain controller, and a failure leaves the domain null.
	 */
	private AboutMe getSystemMe() {
		String domain = null;
		final String forced = System.getProperty(DOMAIN_P);
		String user = null;
		L.info("OS: {}", OS);
		user = System.getProperty("user.name");
		if (user == null) {
			throw new RuntimeException("Can't read system property " + "user.name");
		}

		if (forced != null) {
			String msg = String.format("Domain forced to %s", forced);
			// Logged at info only when the forced value changed from an earlier non-null one.
			if (forcedDomain != null && !forcedDomain.equals(forced))
				L.info(msg);
			else
				L.debug(msg);
			domain = forced;
			forcedDomain = forced;
		} else
			forcedDomain = null;

		if (domain == null && OS.contains("win")) {
			L.debug("Finding domain name...");
			try {
				Netapi32Util.DomainController dc = Netapi32Util.getDC();
				if (dc != null) {
					domain = dc.domainName;
					L.debug("Domain found: {}", domain);
				}
			} catch (Throwable ex) {
				L.warn("Domain not found. Unexpected error.", ex.getMessage());
			}
		}

		L.info("Username: {}", user);
		if (domain != null)
			L.info("Domain: {}", domain);
		if (useAccessControl && domain == null) {
			if (OS.contains("win"))
				L.warn("User {} not logged to a Windows domain.", user);
			else
				L.info("Component not runing on Windows. No domain will be provided.");
		}

		return new AboutMe(user, domain);
	}

	@Override
	public synchronized boolean isStarted() {
		return state.equals(State.Started);
	}

	@Override
	public void setIdentity(Supplier<Pair<String, Boolean>> supplier) {
		synchronized (this) {
			whoAmISupplier = supplier;
			// When Started, updateTh exists (initAndStart created it), so only the thread's user
			// is reset; otherwise the whole service is initialized again.
			if (state.equals(State.Started)) {
				L.debug("the user changed, so make update thread to use the new one");
				updateTh.resetUser();
			} else {
				L.debug("service is reinitialized and started again as the user changed");
				initAndStart();
			}
		}
	}

	@Override
	public void setCCSReader(IMainframeProjectsService srv) {
		synchronized (this) {
			// Any change of reader, even to null, reinitializes and restarts the refresh thread.
			ccsSrv = srv;
			L.debug("service is reinitialized and started again as CCS reader srv was changed");
			initAndStart();
		}
	}

	public void setProjectsEndpoint(String url) {
		synchronized (this) {
			mfProjURL = url;
			L.debug("service is reinitialized and started again as URL for MfProjects service was changed");
			initAndStart();
		}
	}

	@Override
	public void addMFServiceErrorListener(ErrorListener errorListener) {
		errorListeners.add(errorListener);
	}

	@Override
	public void removeMFServiceErrorListener(ErrorListener errorListener) {
		errorListeners.remove(errorListener);
	}

	private void fireMFServiceErrorEvent(Throwable t) {
		ErrorEvent event = new ErrorEvent() {
			@Override
			public Throwable getError() {
				return t;
			}
		};
		L.trace("fire error {} to listeners: {}", event, errorListeners);
		for (ErrorListener listener : errorListeners) {
			listener.errorOccured(event);
		}
	}

	@Override
	public void addMFProjectsListener(ListChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeMFProjectsListener(ListChangedListener listener) {
		listeners.remove(listener);
	}

	private void fireMFListChanged() {
		fireMFListChanged(null);
	}

	private void fireMFListChanged(ChangeEvent event) {
		if (event == null)
			event = new ChangeEvent(ChangeEvent.ChangeEventType.LIST);
		L.trace("fire event {} to listeners: {}", event, listeners);
		for (ListChangedListener listener : listeners) {
			listener.listChanged(event);
		}
	}

	@Override
	public ProjectState checkProject(String project, Versions vers) {
		L.trace("check project {} in mf projects service", project);
		ProjectState state = ProjectState.UNKNOWN;
		// Only a null configured URL falls back to CCS; an empty one leads to the exception below.
		String url = mfProjCheckURL;
		if (url == null) {
			url = getMfProjServURL(MFPROJ_CHECK_URL);
		}
		// Bad arguments or a missing URL throw; errors during the request instead return UNKNOWN
		// and fire a PROJECT_STATE event.
		if (project == null || project.isEmpty()) {
			L.info("unknown project name; cannot check it!");
			throw new RuntimeException("Cannot check a project without name! Please check log files!");
		}
		if (vers == null) {
			L.info("unknown versions; cannot check project {}!", project);
			throw new RuntimeException(String
					.format("Cannot check project %s as had no versions! Please check log files!", project));
		}
		if (url == null || url.isEmpty()) {
			L.info("unknown URL; cannot check project {}!", project);
			throw new RuntimeException(String.format(
					"Cannot connect Mainframe Projects service to check project %s (URL is null)! Please check settings from CCS!",
					project));
		}
		try {
			AboutMe me = whoAmI();
			JsonObjectBuilder infob = Json.createObjectBuilder() //
					.add("project", project) //
					.add("me", Translate.userAsJSON(me, useAccessControl)) //
					.add("versions", Translate.versionAsJSON(vers));
			JsonObject info = infob.build();
			StringWriter stringWriter = new StringWriter();
			JsonWriter writer = Json.createWriter(stringWriter);
			writer.writeObject(info);
			writer.close();
			String body = stringWriter.getBuffer().toString();

			L.trace("request for checking {} project: {}", project, body);
			Object data = executeRequest(reqRunn, url, body);
			if (data != null) {
				JsonReader reader = Json.createReader(new StringReader((String) data));
				JsonObject root = reader.readObject();
				String response = root.getString("data");
				// An unknown state name throws IllegalArgumentException, which is caught below, so
				// UNKNOWN is returned.
				state = ProjectState.valueOf(response);
				L.trace("state of project {} returned from service: {}", project, state);
			} else {
				L.info("no data returned from service; let project's state as unknown");
			}
		} catch (Throwable ex) {
			L.error("error check project: {}", project, ex);
			fireMFListChanged(new ChangeEvent(project, ProjectState.UNKNOWN.name()));
		}
		return state;
	}

	/**
	 * Refreshes the list every timeout; the first fetch is done by initAndStart, so the thread
	 * waits once before its first refresh.
	 */
	private class UpdateThread extends Thread {

		private int timeout = 120; // defaults to 2 minutes
		private boolean alive = false;
		AboutMe whoAmI = null;

		public UpdateThread(AboutMe me) {
			// load the timeout
			String timeoutV = System.getProperty(REFRESH_TIME_PROP_NAME);
			if (timeoutV != null) {
				try {
					// Value is in seconds, e.g. "300" gives 300000 ms after the conversion below;
					// a non-integer keeps 120.
					timeout = Integer.valueOf(timeoutV);
				} catch (Exception e) {
					L.warn("{} had an incorrect value: {}; default ({} sec) it will be used", REFRESH_TIME_PROP_NAME,
							timeoutV, timeout);
				}
			}
			L.info("refreshTime for getting project's list: {} sec", timeout);
			timeout *= 1000; // to be converted in ms
			whoAmI = me;
			alive = true;
		}

		/**
		 * interrupt the sleep of this thread, clear projects list and try to reget list as the user changed
		 */
		void resetUser() {
			// State drops to Initialized so isStarted() is false until the next refresh; whoAmI()
			// here is the outer method, while the field of the same name is assigned.
			synchronized (MFProjectsServiceImpl.this) {
				projects.clear();
				state = MFProjectsServiceImpl.State.Initialized;
				whoAmI = whoAmI();
			}
			// Cuts the current sleep short so the list is fetched at once for the new user.
			interrupt();
		}

		@Override
		public void run() {
			// wait before the first refresh of the list
			try {
				// An interrupt during the first wait (resetUser or setAlive) goes straight to the
				// alive check.
				sleep(timeout);
			} catch (InterruptedException e) {
				L.debug("interrupt the first sleep", e);
			}
			while (alive) {
				try {
					boolean notify = getProjects(whoAmI);
					synchronized (MFProjectsServiceImpl.this) {
						// Any state but Destroyed becomes Started after a refresh, e.g. after
						// resetUser set it to Initialized.
						switch (state) {
						case Created:
						case Initialized:
						case Started:
							state = MFProjectsServiceImpl.State.Started;
							break;

						case Destroyed:
							L.error("service was destroyed; why still refresh the list?!");
							break;

						default:
							L.warn("unknown state for service: {}", state);
							break;
						}
					}
					if (notify)
						fireMFListChanged();
					L.debug("projects read thread will sleep now");
					sleep(timeout);
				} catch (InterruptedException e) {
					// An interrupted sleep loops again, so if still alive the list is refreshed
					// immediately.
					L.debug("interrupt timeout sleep", e);
				}
			}
			if (!alive)
				L.trace("projects read stop");
		}

		/**
		 * Interrupting makes a stopped thread exit without waiting out its sleep.
		 */
		public synchronized void setAlive(boolean alive) {
			this.alive = alive;
			interrupt();
		}
	}

}
