package com.mivetor.lead21.resources;

/**
 * Constants class for the download manager
 */
public final class DownloadConstants {

	/**
	 * Download permissions
	 */
	public static final class DownloadPermissions {
	
		/**
		 * Permission for sending download completed intents.
		 */
		public static final String SEND_DOWNLOAD_COMPLETED_INTENTS = "com.mozillaonline.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";

		/**
		 * Permission to access the download manager.
		 */
		public static final String ACCESS_DOWNLOAD_MANAGER = "com.mozillaonline.permission.ACCESS_DOWNLOAD_MANAGER";

		/**
		 * Permission to access the download manager with advanced features.
		 */
		public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED = "com.mozillaonline.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";

	}

}
