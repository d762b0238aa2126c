package com.melretor.doc;

import com.melretor.is.WebEntryPoint;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Session level services of the documents.
 * (package com.melretor.doc)
 */
public class MDOInit {
	
	/**
	 * Releases the locks still held by the documents listed in the entry point's PendingLocks,
	 * then empties the list.
	 * @param MainFrm WebEntryPoint
	 */
	public static void ReleasePendingLocks(WebEntryPoint MainFrm) {
		// With no pending lock, nothing is copied or cleared.
		if (MainFrm.PendingLocks.size()==0) return;
		// ReleaseLock may change the list, so the loop walks a copy.
		ListIterator i = new LinkedList(MainFrm.PendingLocks).listIterator();
		while (i.hasNext()) {
			Object o = i.next();
			// Entries that are not documents are skipped, yet clear below still removes them.
			if (!(o instanceof IDDocument)) continue;
			try {
				((IDDocument)o).ReleaseLock();
			}
			catch (Exception e) {
				// A failing release is reported and the loop goes on with the other documents.
				MainFrm.DTTObj.AddMsg(1, "", 200, "MDOInit.ReleasePendingLocks", "Unable to release a lock: " + e.getMessage());
			}
		}
		MainFrm.PendingLocks.clear();
	}
}
