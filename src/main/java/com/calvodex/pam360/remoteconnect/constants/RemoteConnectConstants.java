/*
 * Holds string keys for remote-connect settings: fetching user configurations, whether recording
 * is enabled, the FFmpeg path and the recording type.
 */
package com.calvodex.pam360.remoteconnect.constants;

public class RemoteConnectConstants {

	public static final String GET_USER_CONFIGURATIONS = "GET_USER_CONFIGURATIONS";
	public static final String IS_RECORDING_ENABLED = "IS_RECORDING_ENABLED";
	public static final String FFMPEG_PATH = "FFMPEG_PATH";
	public static final String RECORDING_TYPE = "RECORDING_TYPE";

}
