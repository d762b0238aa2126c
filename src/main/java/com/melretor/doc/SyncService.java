package com.melretor.doc;

import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Answers the synchronization requests of the offline clients (WCI=Sync, SYNCDATA parameter,
 * XML or JSON). The request:
 * <pre>
 * &lt;Sync usr="user" pwd="password" dom="client domain" ts="last synchronization"&gt;
 *   &lt;Query id="1" cmd="command"&gt;&lt;Par&gt;value&lt;/Par&gt;...&lt;/Query&gt;...
 * &lt;/Sync&gt;
 * </pre>
 * The application accepts or refuses it in OnSynchronize and runs each command in OnSyncQuery,
 * filling the result rowset. The reply:
 * <pre>
 * &lt;Sync ts="server time" res="0|1|2" msg="..."&gt;
 *   &lt;Query id="1" cmd="command" err="..."&gt;&lt;MD&gt;...&lt;/MD&gt;&lt;Rows&gt;...&lt;/Rows&gt;&lt;/Query&gt;...
 * &lt;/Sync&gt;
 * </pre>
 * res is 0 when every command ran, 1 when the application refused the synchronization, 2 when
 * the request could not be read or a command failed.
 * (package com.melretor.doc)
 */
public class SyncService implements Serializable {
	
	WebEntryPoint MainFrm;
	
	public SyncService(WebEntryPoint MainFrm) {
		this.MainFrm = MainFrm;
	}
	
	/**
	 * A component hands its synchronization over to its owner's service. The service keeps no
	 * state of its own besides the entry point: the events reach the components through the
	 * owner's DispatchToComp, so there is nothing to merge.
	 * @param Dest SyncService
	 */
	public void AppendTo(SyncService Dest) {
	}
	
	/**
	 * Runs the synchronization request and returns the reply document.
	 * @param Req XMLDoc the request
	 * @param Format int XMLDoc.FT_XML or XMLDoc.FT_JSON, the format the reply will be saved in
	 * @return XMLDoc
	 */
	public XMLDoc SyncToLocal(XMLDoc Req, int Format) {
		XMLDoc ris = new XMLDoc();
		XMLNode rroot = ris.AddNewElement("Sync");
		// The server time is set first, so every reply carries ts, the refused and unreadable ones
		// included.
		rroot.SetAttribute("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		
		// An unreadable request gets res 2 and no Query elements, and OnSynchronize is never
		// called.
		if (Req.GetDocument() == null || Req.GetDocument().getDocumentElement() == null) {
			MainFrm.DTTObj.AddMsg(1, "", 100, "SyncService.SyncToLocal", "Invalid synchronization data");
			rroot.SetAttribute("res", "2");
			rroot.SetAttribute("msg", "Invalid synchronization data");
			return ris;
		}
		XMLNode root = Req.GetRootNode();
		// The same domain object goes to OnSynchronize and to every OnSyncQuery, so a value set in
		// it by the first reaches the commands.
		IDVariant domain = new IDVariant(root.GetAttribute("dom"));
		// OnSynchronize refuses the synchronization by setting cancel, which starts false.
		IDVariant cancel = new IDVariant(false);
		MainFrm.OnSynchronize(new IDVariant(root.GetAttribute("usr")), new IDVariant(root.GetAttribute("pwd")), domain, new IDVariant(root.GetAttribute("ts")), cancel);
		if (cancel.booleanValue()) {
			MainFrm.DTTObj.AddMsg(3, "", 100, "SyncService.SyncToLocal", "Synchronization refused by the application");
			rroot.SetAttribute("res", "1");
			rroot.SetAttribute("msg", "Synchronization refused");
			return ris;
		}
		
		// One failing command sets res to 2, but the commands after it still run and keep their
		// rows.
		int res = 0;
		root.Reset();
		while (root.HasNextNode()) {
			XMLNode qry = root.GetNextNode();
			// Text nodes and elements other than Query get no entry in the reply.
			if (!qry.IsElement() || !qry.Name().equals("Query")) continue;
			
			XMLNode rqry = rroot.AddNewElement("Query");
			// in JSON the queries and their rows stay arrays even when there is only one
			if (Format == XMLDoc.FT_JSON) rqry.set_IsArrayChild(true);
			// id and cmd are copied back so the client can match each reply to its query.
			rqry.SetAttribute("id", qry.GetAttribute("id"));
			rqry.SetAttribute("cmd", qry.GetAttribute("cmd"));
			
			IDArray pars = new IDArray();
			qry.Reset();
			while (qry.HasNextNode()) {
				XMLNode par = qry.GetNextNode();
				// Par elements keep their order, and one with no value is passed as an empty
				// string.
				if (par.IsElement() && par.Name().equals("Par")) pars.add_Value(new IDVariant(par.Value() == null ? "" : par.Value()));
			}
			
			try {
				IDCachedRowSet rs = new IDCachedRowSet();
				MainFrm.OnSyncQuery(new IDVariant(qry.GetAttribute("cmd")), pars, domain, rs);
				// a command the application did not answer leaves the rowset closed: no rows are sent
				rs.SaveToXMLNode(rqry);
			}
			catch (Exception e) {
				res = 2;
				rqry.SetAttribute("err", e.getMessage() == null ? e.toString() : e.getMessage());
				MainFrm.DTTObj.AddMsg(1, "", 100, "SyncService.SyncToLocal", "Command " + qry.GetAttribute("cmd") + " failed: " + e.getMessage());
			}
		}
		rroot.SetAttribute("res", Integer.toString(res));
		return ris;
	}
}
