/*
 * Integer codes grouped as products, channels, tunnel statuses and connection modes; status and
 * mode codes sit above a shared base of 40000, product codes above 1000.
 */
package com.raltetix.rc45jni;

public class RC45Define {

	public static class Product {
		/**
		 * Base for product codes only, e.g. REMOTECALL4_VIEWER = 1001.
		 */
		private static final int NO_PRODUCT = 1000;
		public static final int REMOTECALL4_VIEWER = NO_PRODUCT + 1;
		public static final int REMOTECALL4_ACTIVEX = NO_PRODUCT + 2;
		public static final int RDESKTOP_PRODUCT = NO_PRODUCT + 5;
	}

	public static class Channel {
		public static final int DATA = 0;
		public static final int SCREEN = 1;
		public static final int FTP = 2;
	}

	public static class Status {
		public static final int RSNET_NORMAL_END = RSNET_NUMBER + 401;
		public static final int RSNET_ANOTHER_END = RSNET_NUMBER + 402;
		public static final int RSNET_SELF_END = RSNET_NUMBER + 403;
		public static final int RSNET_NORMAL_TUNNEL = RSNET_NUMBER + 404;
		public static final int RSNET_RESET_TUNNEL = RSNET_NUMBER + 405;
	}

	public static class Mode {
		public static final int RSNET_SERVER_MODE = RSNET_NUMBER + 2001;
		public static final int RSNET_RCNT_MODE = RSNET_NUMBER + 3001;
		public static final int RSNET_ORGRSUP_MODE = RSNET_NUMBER + 3002;
		public static final int RSNET_NEWRSUP_MODE = RSNET_NUMBER + 3003;
	}

	/**
	 * A compile-time constant, so the nested classes above may use it before its declaration; e.g.
	 * Mode.RSNET_SERVER_MODE is 40000 + 2001 = 42001.
	 */
	private static final int RSNET_NUMBER = 40000;
}
