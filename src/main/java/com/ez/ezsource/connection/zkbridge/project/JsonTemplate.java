package com.ez.ezsource.connection.zkbridge.project;

import com.ez.ezsource.connection.zkbridge.SessionInfo;
import com.ez.json.tools.binding.JsonGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZkProjectConnection uses Zookeeper to manage session paths and sync.
 * This class is responsible of generating various JSON payloads for these
 * purposes.
 * 
 * @see ZkProjectConnectionFactoryImpl
 * @see ZkProjectConnectionImpl
 */
public class JsonTemplate {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Sample Vendor\n5737-B16\n\ufffd\ufffd Copyright Sample Vendor Inc. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Sample Vendor Inc.\n\n";
	private final static Logger L = LoggerFactory.getLogger(JsonTemplate.class);
	public final static String SESSION_MAPPING_NODE = "/ez/ad/session/session-%s";
	/**
	 * SimpleDateFormat is not thread-safe. getSessionNodePayload is synchronized to serialize its
	 * own use of these shared instances.
	 */
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Session mapping node path.
	 * 
	 * @param sessionId the application session id
	 * @return session node path
	 */
	public static String getSessionMappingNode(UUID sessionId) {
		// Yields one node per application session, e.g. /ez/ad/session/session-<uuid>.
		return String.format(SESSION_MAPPING_NODE, sessionId);
	}

	/**
	 * Session mapping node json payload.
	 * 
	 * @param environmentId session environment
	 * @param si            the SessionInfo
	 * @param debugInfo     this is for debug purposes
	 * @return json payload for session node
	 */
	public static synchronized String getSessionNodePayload(final UUID environmentId, final SessionInfo si,
			final Map<String, String> debugInfo) {
		String json = null;
		// A single timestamp feeds both date and time, so the two cannot straddle a second
		// boundary.
		final Date date = Calendar.getInstance().getTime();
		Map<String, Object> data = new HashMap<String, Object>() {
			{
				put("formatVersion", "1.0");
				put("sessionId", si.getSessionId().toString());
				put("application", new HashMap<String, Object>() {
					{
						put("id", si.getApplicationId());
						put("name", si.getApplicationName());
					}
				});
				put("created", new HashMap<String, Object>() {
					{
						put("date", DATE_FORMAT.format(date));
						put("time", TIME_FORMAT.format(date));
						// The user object is written when either name or domain is known. The
						// other value may then be null.
						if (si.getUsername() != null || si.getDomain() != null) {
							put("user", new HashMap<String, Object>() {
								{
									put("name", si.getUsername());
									put("domain", si.getDomain());
								}
							});
						}
						put("host", si.getHost());
					}
				});
			}
		};
		// ext.environments always holds exactly this one environment id.
		data.put("ext", new HashMap<String, Object>() {
			{
				put("environments", new ArrayList<String>() {
					{
						add(environmentId.toString());
					}
				});
			}
		});
		// debug_info is added only for a non-empty map. Its entries are copied at this point.
		if (debugInfo != null && debugInfo.size() > 0) {
			((Map<String, Object>) data.get("ext")).putAll(new HashMap<String, Object>() {
				{
					put("debug_info", new HashMap<String, Object>() {
						{
							putAll(debugInfo);
						}
					});
				}
			});
		}
		try {
			json = JsonGenerator.toJsonString(data);
		} catch (Exception ex) {
			L.error("", ex);
		}
		return json;
	}
}
