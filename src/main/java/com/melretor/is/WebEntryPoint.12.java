package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.idre.ARptBox;
import com.melretor.idre.ARptSpan;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {
    public transient HttpServletRequest Request;
    public transient HttpServletResponse Response;
    public transient PrintWriter Out;
    public CmdHandler CmdObj;
    public IndHandler IndObj;
    public RTCEngine RTCObj;
    public DTTEngine DTTObj = new DTTEngine();
    public TimerHandler TimerObj;

    public LinkedList StackForm = new LinkedList();

    public LinkedList PDFPrints = new LinkedList();

    public int MenuType = 1;
    public boolean RD3CreateFullTree = false;
    public boolean RD3PanRevalidate = false;
    public ArrayList RD3Events = new ArrayList();
    private String LastRD3Reply = null;
    private boolean RD3BlobUploaded = false;
    private int iSideMenuWidth = 160;
    private boolean ShouldEatNextMessage = false;
    private boolean EatNextMessage = false;

    /**
     * Builds a quoted ETag from the MD5 of the buffer, laid out as 8-4-4-4-12 hex digits (38
     * characters with the quotes and dashes). The same bytes always give the same tag.
     */
    public String CalculateETag(byte[] buffer) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(buffer);
        byte md5_array[] = md5.digest();
        StringBuffer gbuff = new StringBuffer();

        gbuff.append('"');

        // Each byte becomes exactly two hex digits. toHexString drops the leading zero, so 0x0a
        // would print as "a" without this padding.
        if ((md5_array[3] & 0xff) < 0x10)
            gbuff.append('0');
        // The first three groups take their bytes in reverse order (3,2,1,0 / 5,4 / 7,6). Bytes 8
        // to 15 follow in natural order. Changing this order changes every tag already sent to
        // clients.
        gbuff.append(Integer.toHexString(md5_array[3] & 0xff));
        if ((md5_array[2] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[2] & 0xff));
        if ((md5_array[1] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[1] & 0xff));
        if ((md5_array[0] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[0] & 0xff));
        gbuff.append('-');
        if ((md5_array[5] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[5] & 0xff));
        if ((md5_array[4] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[4] & 0xff));
        gbuff.append('-');
        if ((md5_array[7] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[7] & 0xff));
        if ((md5_array[6] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[6] & 0xff));
        gbuff.append('-');
        if ((md5_array[8] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[8] & 0xff));
        if ((md5_array[9] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[9] & 0xff));
        gbuff.append('-');
        if ((md5_array[10] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[10] & 0xff));
        if ((md5_array[11] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[11] & 0xff));
        if ((md5_array[12] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[12] & 0xff));
        if ((md5_array[13] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[13] & 0xff));
        if ((md5_array[14] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[14] & 0xff));
        if ((md5_array[15] & 0xff) < 0x10)
            gbuff.append('0');
        gbuff.append(Integer.toHexString(md5_array[15] & 0xff));
        gbuff.append('"');
        String g_str = gbuff.toString();
        return g_str;
    }

    /**
     * Writes the rd3 XML reply and then resets the per-request state. The reset comes after
     * rendering because RD3RenderDifferences reads RD3CreateFullTree.
     */
    public void RenderDifferences3() {
        XMLDoc res = new XMLDoc();
        XMLNode root = res.AddNewElement("rd3");
        RD3RenderDifferences(root, RD3CreateFullTree);
        String xml;
        // After a blob upload the body is not pure XML, because 256 filler characters come before
        // it. That is why an XML content type is not used in this case.
        if (RD3BlobUploaded) {
            String s = Request.getHeader("User-Agent");
            if (s != null && s.indexOf("MSIE") != -1) {
                Response.setContentType("application/octet-stream;charset=UTF-8");
            } else {
                Response.setContentType("text/plain;charset=UTF-8");
            }
            //riempitivo scritto prima della risposta dopo il caricamento di un blob
            for (int i = 0; i < 256; i++)
                Out.print("p");
        } else
            Response.setContentType("application/xml;charset=UTF-8");
        xml = res.SaveToString();
        Out.print(xml);
        RD3BlobUploaded = false;

        // The full tree is sent once per start event. The queued events belong only to this reply.
        RD3CreateFullTree = false;
        RD3Events.clear();
        //per questo tipo di browser conserviamo l'ultima risposta inviata
        if (BrowserInfo() == 2)
            LastRD3Reply = xml;
    }

    /**
     * Sets the flag so that the next RenderDifferences3 sends the complete tree instead of
     * differences.
     */
    private boolean HandleStartEvent(XMLNode chg) {
        RD3CreateFullTree = true;
        return true;
    }

    private boolean HandleRefreshEvent() {
        return true;
    }

    /**
     * Each id is looked up as a frame first and then as a command. If either side is not found,
     * the drop is ignored.
     */
    private boolean HandleGenericDragDrop(XMLNode node) {
        String dropid = node.GetAttribute("oid");//id del target
        String dragid = node.GetAttribute("obn");//id della sorgente dragged
        Object dragObj = FindWebFrame(dragid);
        if (dragObj == null)
            dragObj = RD3FindCommand(dragid);
        Object dropObj = FindWebFrame(dropid);
        if (dropObj == null)
            dropObj = RD3FindCommand(dropid);
        if (dragObj != null && dropObj != null) {
            if (dragObj instanceof ACommand)
                CmdObj.GenericDrag(node, (ACommand) dragObj, dropObj);
            if (dragObj instanceof WebFrame) {
                WebFrame wf = (WebFrame) dragObj;
                // A drag that starts on a tab of a tabbed frame is handled by the OTabView that
                // hosts the tab, not by the frame itself.
                if (dragid.startsWith("tab") && wf.Parent != null && wf.FrIndex > -1 && wf.Parent.Frames[wf.FrIndex].InTabbed && wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null) {
                    OTabView tw = (OTabView) wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content;
                    tw.GenericDrag(node, dropObj);
                } else
                    wf.GenericDrag(node, dropObj);
            }
        }
        return true;
    }

    private boolean HandleChgEvent(XMLNode chg) {
        String id = chg.GetAttribute("oid");
        String value = chg.GetAttribute("par1");
        if (id.startsWith("spn")) {
            ARptSpan sp = RD3FindSpan(id);
            if (sp != null)
                sp.ProcessRequest(new IDVariant(value));
        }
        // The id has the form trn:key:frameid, and the frame lookup gets everything from the
        // second colon onward. A value of "on" selects the node, and any other value deselects it.
        if (id.startsWith("trn")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            if (p1 > -1 && p2 > -1) {
                String key = id.substring(p1 + 1, p2);
                ATree t = (ATree) FindWebFrame(id.substring(p2));
                if (t != null)
                    t.RD3SelectNode(key, value.equals("on"));
            }
        }
        // Value changes need three colons in the id. Any change found here marks the panel for
        // revalidation.
        if (id.startsWith("val")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            int p3 = id.indexOf(":", p2 + 1);
            if (p1 > -1 && p2 > -1 && p3 > -1) {
                IDPanel p = (IDPanel) FindWebFrame(id.substring(p3));
                if (p != null) {
                    p.RD3ValChange(id, value);
                    RD3PanRevalidate = true;
                }
            }
        }
        return true;
    }

    private boolean HandleClkEvent(XMLNode clk) {
        // While EatNextMessage is set, every click is acknowledged but not processed.
        if (EatNextMessage)
            return true;
        String id = clk.GetAttribute("oid");
        clk.GetAttribute("obn");
        String par = clk.GetAttribute("par1");
        clk.GetAttribute("xck");
        String YValue = clk.GetAttribute("yck");
        // A click on a field caption sorts by that field. If the index or the y value cannot be
        // parsed, it falls back to 0.
        if (id.startsWith("fld") && par.equals("cap")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            String flidx = id.substring(p1 + 1, p2);
            int idx = 0;
            try {
                idx = Integer.parseInt(flidx);
            } catch (Exception ex) {
            }
            IDPanel p = (IDPanel) FindWebFrame(id.substring(p2));
            if (p != null) {
                int yp;
                yp = 0;
                try {
                    yp = Integer.parseInt(YValue);
                } catch (Exception ex1) {
                }
                p.RD3Sort(idx, yp);
            }
            return true;
        }

        if (id.startsWith("box:")) {
            ARptBox box = RD3FindBox(id);
            if (box != null)
                box.RD3Activate();
            return true;
        } else if (id.equals("cloapp")) {
            IWLogoff_UserEvent("");
            return true;
        } else if (id.equals("cmh.con")) {
            IWMenu_UserEvent("CON");
            return true;
        } else if (id.equals("cmh.exp")) {
            IWMenu_UserEvent("EXP");
            return true;
        } else if (id.startsWith("cmd:")) {
            // A cmd:, cms: or ind: id that matches no entry falls through to the "not recognised"
            // alert at the end.
            for (int cmi = 0; cmi < CmdObj.CmdLin.length; cmi++) {
                ACommand c = CmdObj.CmdLin[cmi];
                if (c != null) {
                    if (id.equals(c.GetRD3Ident())) {
                        IWMenu_UserEvent("M" + c.Index);
                        return true;
                    }
                }
            }
        } else if (id.startsWith("cms:")) {
            for (int cmi = 0; cmi < CmdObj.CmdSets.length; cmi++) {
                ACommand c = CmdObj.CmdSets[cmi];
                if (c != null && id.equals(c.GetRD3Ident())) {
                    // With menu type 3, a command set opens as a popup instead of being raised as
                    // a menu event.
                    if (MenuType == 3) {
                        CmdObj.FireOnOpenPopup(c.Index, 0, new IDVariant(1L), new IDVariant());
                    }
                    else {
                        IWMenu_UserEvent("S" + c.Index);
                    }
                    return true;
                }
            }
        } else if (id.startsWith("ind:")) {
            // The loop starts at 1, so indicator 0 is never matched.
            for (int i = 1; i < IndObj.Indicators.length; i++) {
                if (IndObj.Indicators[i] != null) {
                    if (id.equals(IndObj.Indicators[i].GetRD3Ident())) {
                        IWSbInd_UserEvent(IndObj.Indicators[i].Code);
                        return true;
                    }
                }
            }
        } else if (id.startsWith("trn:")) {
            ATreeNode tn = RD3FindNode(id);
            if (tn != null) {
                ATree tr = tn.TreeObj;
                WebForm f = tr.Parent;
                int p1 = id.indexOf((':'));
                int p2 = id.indexOf((':'), p1 + 1);
                String nid = id.substring(p1 + 1, p2);
                // The event name is the frame index padded to two digits followed by the node id.
                f.TreeClick(this, IDL.Format(new IDVariant(tr.FrIndex), new IDVariant("00"), this).stringValue() + nid);
            }
            return true;
        } else if (id.startsWith("val:")) {
            int p1 = id.indexOf(":");
            int p2 = id.indexOf(":", p1 + 1);
            int p3 = id.indexOf(":", p2 + 1);
            if (p1 > -1 && p2 > -1 && p3 > -1) {
                IDPanel p = (IDPanel) FindWebFrame(id.substring(p3));
                if (p != null)
                    p.RD3ValClick(id);
            }
            return true;
        }

        // Any unrecognised click ends up here and is reported to the user as an alert.
        set_AlertMessage(new IDVariant("Click &lt;" + id + "&gt; non riconosciuto"));
        return true;
    }

    private boolean HandleRawClick(XMLNode node) {
        String id = node.GetAttribute("oid");
        // Only "0" or "false" (in any case) mean a single click. Any other value, including an
        // empty one, counts as a double click.
        boolean dbl = !node.GetAttribute("obn").equals("0") && !node.GetAttribute("obn").toLowerCase().equals("false");
        int btn = Integer.parseInt(node.GetAttribute("par1"));
        // par2 and par3 carry coordinate pairs as "x-y". A malformed value throws instead of being
        // ignored.
        int p = node.GetAttribute("par2").indexOf("-");
        int xb = Integer.parseInt(node.GetAttribute("par2").substring(0, p));
        int yb = Integer.parseInt(node.GetAttribute("par2").substring(p + 1));
        p = node.GetAttribute("par3").indexOf("-");
        int x = Integer.parseInt(node.GetAttribute("par3").substring(0, p));
        int y = Integer.parseInt(node.GetAttribute("par3").substring(p + 1));
        WebFrame f = FindWebFrame(id);
        if (f != null)
            ShouldEatNextMessage = f.RD3RawClick(btn, x, y, xb, yb, dbl, node);

        return true;
    }

    private boolean HandleSound(XMLNode node) {
        String soundname = node.GetAttribute("oid");
        String evento = node.GetAttribute("obn");
        // Only the "finish" and "progress" media events are handled. Any other value is ignored.
        if (evento.equals("finish")) {
            DTTObj.SetRequestName("Media Finish", "Media Finish", 10);
            OnMediaFinish(new IDVariant(soundname));
        }
        if (evento.equals("progress")) {
            DTTObj.SetRequestName("Media Progress", "Media Progress", 10);
            int pos = Integer.parseInt(node.GetAttribute("par1"));
            int dur = Integer.parseInt(node.GetAttribute("par2"));
            OnMediaProgress(new IDVariant(soundname), new IDVariant(pos), new IDVariant(dur));
        }
        return true;
    }

    public void OnMediaFinish(IDVariant medianame) {
        DispatchToComp("OnMediaFinish", new Object[]{medianame});
    }

    public void OnMediaProgress(IDVariant medianame, IDVariant pos, IDVariant dur) {
        DispatchToComp("OnMediaProgress", new Object[]{medianame, pos, dur});
    }


    private boolean HandleReorderColumn(XMLNode node) {
        String id = node.GetAttribute("oid");
        String sourceid = node.GetAttribute("par1");
        String targetid = node.GetAttribute("par2");
        IDPanel p = (IDPanel) FindWebFrame(id);
        if (p != null)
            p.RD3ReorderColumn(sourceid, targetid);
        return true;
    }

    private boolean HandleResizeColumn(XMLNode node) {
        String id = node.GetAttribute("oid");
        int nwidth = Integer.parseInt(node.GetAttribute("par1"));
        PField f = RD3FindField(id);
        if (f != null) {
            f.Parent.RD3ResizeColumn(f.Index, nwidth);
        }
        return true;
    }

    private boolean HandleChangeLocation(XMLNode node) {
        String evt = node.GetAttribute("obn");
        String pars = node.GetAttribute("par1");
        IDLocation loc = new IDLocation();
        loc.init(evt, pars);
        OnChangeLocation(loc);
        return true;
    }

    private boolean HandleDeviceMotion(XMLNode node) {
        String pars = node.GetAttribute("par1");
        IDDeviceMotion mot = new IDDeviceMotion();
        mot.init(pars);
        OnDeviceMotion(mot);
        return true;
    }

    private boolean HandleSideMenuResize(XMLNode node) {
        try {
            // A width that is not numeric leaves the previous side menu width in place.
            int wdth = Integer.parseInt(node.GetAttribute("obn"));
            iSideMenuWidth = wdth;
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * The id has the form x:nodekey:frameidx:formidx. For example, node "k7" in frame 5 of form 2
     * becomes event "05k7" on form "frm:2".
     */
    private boolean HandleExpansionEvent(XMLNode trn) {
        String id = trn.GetAttribute("oid");
        int p1 = id.indexOf(":");
        int p2 = id.indexOf(":", p1 + 1);
        String nkey = id.substring(p1 + 1, p2);
        p1 = p2;
        p2 = id.indexOf(":", p1 + 1);
        String sframeidx = id.substring(p1 + 1, p2);
        if (sframeidx.length() == 1)
            sframeidx = "0" + sframeidx;
        String sformidx = id.substring(p2 + 1);
        String evname = sframeidx + nkey;
        WebForm f = FindWebForm("frm:" + sformidx);
        if (f != null)
            f.TreeExpand(this, evname);
        return true;
    }

    private boolean HandleFlClkEvent(XMLNode clk) {
        String id = clk.GetAttribute("oid");
        WebForm f = FindWebForm(id);
        if (f != null) {
            DTTObj.AddTestItem(f.RTCGuid, 12, "Select form", "", "sel");
            DTTObj.AddHelpItem(0, 0, 0, 0, "Attiva la videata " + f.Caption());
            BringToFront(f.FormIdx);
        }
        return true;
    }

    private boolean HandleFormCloseEvent(XMLNode node) {
        String id = node.GetAttribute("oid");
        WebForm f = FindWebForm(id);
        if (f != null)
            f.RD3Close(false);
        return true;
    }

    private boolean HandleFormConfirmEvent(XMLNode node) {
        String id = node.GetAttribute("oid");
        WebForm f = FindWebForm(id);
        if (f != null)
            f.RD3Close(true);
        return true;
    }

    public boolean HandleCloseAllEvent(XMLNode node) {
        DTTObj.AddMsg(3, "", 151, "MainFrm.IWFormList", "Close All command detected");
        DTTObj.SetRequestName("Close All", "Close All", 50);
        DTTObj.AddTestItem("XX", 84, "Main close all", "");
        DTTObj.AddHelpItem(0, 0, 0, 0, "Chiudi tutte le videate");

        // The loop runs over a copy, so unloading forms can change StackForm without disturbing
        // the iteration. Docked forms are never unloaded here.
        LinkedList c = new LinkedList(StackForm);
        for (ListIterator i = c.listIterator(); i.hasNext(); ) {
            WebForm f = (WebForm) i.next();
            if (!f.Docked)
                UnloadForm(f.FormIdx, false);
            boolean sentMsg = false;
            for (int num = 0; num < RD3Events.size() && !sentMsg; num++) {
                //controlliamo se è stato accodato il messaggio "Salvare le modifiche alla videata <b>|1</b>?"
                RD3Event ev = (RD3Event) RD3Events.get(num);
                // The check matches the queued message box text against the localized "save
                // changes" prompt for this form. Once that prompt is found, closing stops, and the
                // remaining forms stay open until the user answers.
                if (ev.Name.equals("msgbox") && ev.Ident.equals(IDL.FormatMessage(new IDVariant(RTCObj.GetConst("46C4490C-6369-4da4-ACE1-2AFDF7D9A877", "Salvare le modifiche alla videata <b>|1</b>?")), f.Caption()).stringValue())) {
                    sentMsg = true;
                }
            }
            if (sentMsg)
                break;//siamo dentro al ciclo delle forms
        }
        return true;
    }

    private boolean HandlePanelScrollEvent(XMLNode node) {
        // A bad scroll position, or any failure in the panel, is silently ignored.
        try {
            int ap = Integer.parseInt(node.GetAttribute("par1"));
            IDPanel p = (IDPanel) FindWebFrame(node.GetAttribute("oid"));
            if (p != null)
                p.RD3Scroll(ap);
        } catch (Exception ex) {
        }
        return true;
    }

    private boolean HandleTimerEvent(XMLNode t) {
        String id = t.GetAttribute("oid");
        int pos = id.lastIndexOf(":");
        // The timer index is the text after the last colon. Indexes past the end of the table are
        // ignored.
        int idx = Integer.parseInt(id.substring(pos + 1));
        if (idx < TimerObj.Timers.length) {
            ATimer tm = TimerObj.Timers[idx];
            if (tm != null) {
                tm.RD3Tick(this);
            }
        }

        return true;
    }

    private boolean HandleCollapseEvent(XMLNode node) {
        String id = node.GetAttribute("oid");
        String nm = node.GetAttribute("obn");
        WebFrame fr = FindWebFrame(id);
        if (fr != null) {
            boolean old = fr.Collapsed;
            // "col" collapses the frame, and any other value expands it. If the state did not
            // change and CollapseClickEventDef is 7, a frame change event is raised instead.
            fr.set_Collapsed(nm.equals("col"));
            if (fr.Collapsed == old) {
                if (fr.CollapseClickEventDef == 7)
                    fr.RD3FrameChange(2);
            }
        }
        return true;
    }

    private boolean HandleButtonBarEvent(XMLNode node) {
        String cmd = node.GetAttribute("obn");
        cmd.indexOf(":");
        int cmdidx = 0;
        try {
            // Skips a four-character prefix, so "cmd:12" gives 12. If the value is unparsable or
            // 0, no command is clicked.
            cmdidx = Integer.parseInt(cmd.substring(4));
        } catch (Exception ex) {
        }
        if (cmdidx > 0)
            CmdObj.CmdClick(cmdidx);
        return true;
    }

    private boolean HandlePdfPrint(XMLNode clk) {
        String id = clk.GetAttribute("oid");
        // Only the first entry for this file is removed. The break keeps the index valid after the
        // removal.
        for (int i = 0; i < PDFPrints.size(); i++) {
            PDFPrint p = (PDFPrint) PDFPrints.get(i);
            if (p.PDFFile.equals(id)) {
                p.Printed = true;
                // The PDF file is deleted only for prints marked AutoDelete. Entries without
                // AutoDelete keep their file on disk.
                if (p.AutoDelete) {
                    File f = new File(Glb.ToAbsolutePath(this, p.PDFFile));
                    if (f.exists())
                        f.delete();
                }
                PDFPrints.remove(i);//cancelliamo subito il report appena stampato dalla coda delle stampe pdf
                break;
            }
        }
        return true;
    }

    private boolean HandleGraphClick(XMLNode node) {
        if (EatNextMessage)
            return true;
        String id = node.GetAttribute("oid");
        String nm = node.GetAttribute("obn");
        if (id.startsWith("box")) {
            ARptBox box = RD3FindBox(id);
            if (box != null)
                box.RD3GraphClick(nm);
        } else {
            AGraph g = (AGraph) FindWebFrame(id);
            if (g != null) {
                // The graph key is the frame index padded to two digits plus the clicked name. For
                // example, frame 3 and name "A" give "03A".
                String key = Integer.toString(g.FrIndex);
                if (key.length() == 1)
                    key = "0" + key;
                key = key + nm;
                WebForm f = g.Parent;
                f.GraphClick(this, key);
            }
        }
        return true;
    }

    private boolean HandleGraphOptions(XMLNode node) {
        String id = node.GetAttribute("oid");
        String nm = node.GetAttribute("obn");
        String par1 = node.GetAttribute("par1");
        AGraph g = (AGraph) FindWebFrame(id);
        if (g != null) {
            g.set_GraphOptions(nm, true);
            int chartType = g.getChartTypeCode(par1);
            // A chart type code of -1 means par1 named no known type, so the current chart type is
            // kept.
            if (chartType != -1) {
                g.set_ChartType(chartType, true);
            }
            IDVariant options = new IDVariant(nm);
            WebForm f = g.Parent;
            f.OnGraphOptions(g, options);
        }
        return true;
    }

    private boolean HandleListQBE(XMLNode node) throws Exception{
        String id = node.GetAttribute("oid");
        node.GetAttribute("obn");
        String newQBE = node.GetAttribute("par1");
        PField f = RD3FindField(id);
        if (f != null) {
            f.Parent.RD3ListQBE(f.Index, newQBE);
        }
        return true;
    }

    private boolean HandleClearAllListQBE(XMLNode node) {
        String id = node.GetAttribute("oid");
        node.GetAttribute("obn");
        IDPanel f = (IDPanel) FindWebFrame(id);
        if (f != null) {
            f.RD3ClearAllListQBE();
        }
        return true;
    }

    /**
     * Returns true like every handler here, whether or not the field was found.
     */
    private boolean HandleListQBECombo(XMLNode node) {
        String id = node.GetAttribute("oid");
        String popupIdentifier = node.GetAttribute("obn");
        String textVal = node.GetAttribute("par1");
        PField f = RD3FindField(id);
        if (f != null) {
            f.ExecuteLISTQBECombo(textVal, popupIdentifier);
        }
        return true;
    }
}
