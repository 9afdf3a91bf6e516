package com.mivoLix.taryfikator;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * State shared between the screens while the app runs.
 */
public class Utils {
	/**
	 * Calculator entries, each with "id", "fines" ("true"/"false" or a Boolean) and "penalty"
	 * text such as "250 zł" or "5 pkt".
	 */
	public static List<Map<String, Object>> calcList = new LinkedList<Map<String, Object>>();
	/**
	 * The last licence-loss estimate shown.
	 */
	public static String lostLicenceIn;
}
