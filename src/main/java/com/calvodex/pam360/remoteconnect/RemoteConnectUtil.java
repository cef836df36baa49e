package com.calvodex.pam360.remoteconnect;

import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thin wrappers that turn exceptions into logged false results or error maps.
 */
public class RemoteConnectUtil {

	/**
	 * Log records from this class appear under PMPAPIUtil's logger name.
	 */
	private static Logger logger = Logger.getLogger(PMPAPIUtil.class.getName());
	/**
	 * One shared instance supplies the randomness for every session token.
	 */
	public static SecureRandom random = new SecureRandom();
	
	/**
	 * To update User Remote Connect Access Details
	 * 
	 * @param userId
	 * @param status
	 */
	public static boolean updateUserRemoteConnectAccessStatus(Long userId,boolean status) {
		
		boolean isRemoteConnectStatusUpdated = false;
		try {			
			isRemoteConnectStatusUpdated = RemoteConnectDBUtil.updateUserRemoteConnectAccessStatus(userId,status);
		}  catch (Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return isRemoteConnectStatusUpdated;
	}
	
	/**
	 * Check is Remote Connect Access Allowed
	 * @param userId
	 */
	public static boolean isRemoteConnectAccessAllowed(Long userId) {
		
		boolean isRemoteConnectAccessAllowed = false;
		try {
			isRemoteConnectAccessAllowed = RemoteConnectDBUtil.isRemoteConnectAccessAllowed(userId);
		} catch (Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		
		return isRemoteConnectAccessAllowed;

	}
	
	/**
	 * Generate Linux Session Token
	 * 
	 * @param resourceId
	 * @param accountId
	 * @param userId
	 * @return HashMap	-	TOKEN_ID,AUTHTOKEN,STATUS,MESSAGE
	 */
	public static HashMap generateLinuxSessionToken(long resourceId, long accountId, long userId) {
		boolean status = false;
		HashMap resultMap = new HashMap<>();
		try {
			//Generate a new token  
			String authtoken = new BigInteger(64, random).toString(16);
			// The token is stored before the map is filled. On failure the map holds only STATUS
			// false and MESSAGE, with no AUTHTOKEN or TOKEN_ID.
			long tokenId = RemoteConnectDBUtil.addSessionToken(resourceId, accountId, userId, authtoken);
			status = true;
			resultMap.put("STATUS", status);
			resultMap.put("AUTHTOKEN", authtoken);
			resultMap.put("TOKEN_ID", tokenId);
			resultMap.put("MESSAGE", "SUCCESS");
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			resultMap.put("STATUS", status);
			resultMap.put("MESSAGE", exp.getMessage());
		}
		
		return resultMap;
	}

	/**
	 * Check Remote Connect Session recording enabled
	 * @return boolean
	 */
	public static boolean isSessionRecordingEnabled() {
		// Unset defaults to "false". The value is trimmed, so " true " enables recording. Anything
		// other than "true" in any letter case disables it.
		return Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("remoteconnect.recording.enable","false").trim());
	}
	
	/**
	 * Determines whether Remote Connect session recording is mandatory.
	 * <p>
	 * This method checks the system property <b>remoteconnect.recording.enable</b>. If
	 * the property is set to true, recording is enabled and this method returns
	 * true. Otherwise, it checks whether the
	 * <b>REMOTE_CONNECT_SESSION_RECORDING</b> setting is
	 * enabled.
	 * <p>
	 * If an exception occurs while fetching the setting, the method logs the error
	 * and returns true as a fallback, ensuring session recording is enforced by
	 * default.
	 *
	 * @return true if session recording is mandatory or if the system property is
	 *         enabled; false otherwise
	 */
	public static boolean isSessionRecordingMandatory() {

		try {
			// When the system property is true, the setting is not read at all.
			return (isSessionRecordingEnabled() || PMPUtils.isSettingEnabled("REMOTE_CONNECT_SESSION_RECORDING"));
		} catch (Exception exception) {
			// Logged only at FINE, since the fallback below enforces recording anyway.
			logger.log(Level.FINE, "Exception while fetching REMOTE_CONNECT_SESSION_RECORDING setting", exception);
		}

		// Do not return false in the exception case.
		return true;
	}
	
	/**
	 * Get Session Recording Settings
	 * @return Map [IS_RECORDING_ENABLED, RECORDING_TYPE, FFMPEG_PATH (only if configured)]
	 * @throws Exception
	 */
	public static Map<String, String> getRecordingSettings() throws Exception{

		final Map<String, String> output = new HashMap<>();
		
		// This goes through the mandatory check, so an error reading the setting reports recording
		// as enabled.
		boolean isRecordingEnabled = isSessionRecordingMandatory();
		// Passed through as trimmed text, "0" when unset, without validation.
		String recordingType = PasstrixliteUtil.getSystemProperty("remoteconnect.recording.impl", "0").trim();
		String ffmpegPath = PasstrixliteUtil.getSystemProperty("ffmpeg.client.path", "").trim();

		output.put("IS_RECORDING_ENABLED", String.valueOf(isRecordingEnabled));
		output.put("RECORDING_TYPE", recordingType);
		// The key is left out unless StringUtil.isValid accepts the trimmed path, so callers must
		// treat FFMPEG_PATH as optional.
		if (StringUtil.isValid(ffmpegPath)) {
			output.put("FFMPEG_PATH", ffmpegPath);
		}
		return output;

	}
	
	/**
	 * Get Global settings for Remote Connect
	 */
	public static Map<String, String> getGlobalSettingsForRemoteConnect() throws Exception {

		final Map<String, String> output = new HashMap<>();
		
		// Both values are returned as strings, for example "true" or "false".
		output.put("IS_NOW_REQUEST_ACCESS_DISABLED", String.valueOf(PMPUtils.isNowRequestOptionDisabled()));	
		output.put("DEFAULT_PASSWORD_ACCESS_OPTION", String.valueOf(PMPUtils.getDefaultPasswordRequestOption()));
		return output;
	}

}
