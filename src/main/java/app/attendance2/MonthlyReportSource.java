/*
 * Exposes a month's attendance entries as a linked list of string maps.
 */
package app.attendance2;

import java.util.HashMap;
import java.util.LinkedList;

public interface MonthlyReportSource
{
	public LinkedList<HashMap<String, String>> getMonthlyEntries();
}
