package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLNode;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Application-level web state: the stack of open forms, shared UI settings and the per-request RD3
 * hooks that walk every frame of every form. When CompOwner is set, each shared setting is read
 * from and written to the owner instead of this object.
 */
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint
{
	public RTCEngine RTCObj;
	public CmdHandler CmdObj;
	public String iWelcomeURL = "";
	public String iLogoffURL = "";
	/**
	 * Holds WebForm objects. Every RD3 walk casts each entry to WebForm, so anything else added
	 * here fails at runtime.
	 */
	public LinkedList StackForm = new LinkedList<>();
	/**
	 * Default value is -1.
	 */
	public IDVariant iRefreshInterval = new IDVariant(-1L);

	public int iAccentColor = 12747008;
	public int iSecondaryColor = 6609714;
	public int iDangerColor = 4013557;
	public int iLightColor = 16053492;
	public int iDarkColor = 2236962;
	public int iBrightColor = 2474495;
	public int iVibrantColor = 10040166;

	public boolean WidgetMode = false;
	public HashMap							ConfStack=new HashMap();

	public int MenuAutoCollapse = 0;
	public boolean iRefreshUI = false;
	/**
	 * Null means this object stores its own shared settings.
	 */
	public WebEntryPoint CompOwner = null; //When set, the shared settings are read from and written to this owner
	
	public  boolean   DesktopRendered = false;
	
	/**
	 * Clears the rendered-desktop flag and the RD3 caches of every IDPanel and OBook frame in
	 * every open form. It also clears each form's preview book.
	 */
	public void RD3Reset()
	{
		// reset panel cache
		DesktopRendered = false;
		for (int k=0; k<StackForm.size(); k++)
		{
			WebForm f = (WebForm)StackForm.get(k);
			// Entries in Frames may be null, and a frame's Content may be null, so both are
			// checked.
			for (int i=0; i<f.Frames.length; i++)
			{
				if (f.Frames[i] != null && f.Frames[i].Content != null && f.Frames[i].Content instanceof IDPanel)
				{
					((IDPanel)f.Frames[i].Content).ResetRD3Cache();				
				}
				if (f.Frames[i] != null && f.Frames[i].Content != null && f.Frames[i].Content instanceof OBook)
				{
					((OBook)f.Frames[i].Content).RD3ResetPageCache(true);				
				}
			}
			if (f.PreviewBook != null) f.PreviewBook.RD3ResetPageCache(true);	
				
		}
	}

	/**
	 * Notifies the content of every non-null frame, in every open form, that a request is
	 * starting.
	 */
	public void RD3StartRequest()
	{
		for (int k=0; k<StackForm.size(); k++)
		{
			WebForm f = (WebForm)StackForm.get(k);
			for (int i=0; i<f.Frames.length; i++)
			{
				if (f.Frames[i] != null && f.Frames[i].Content != null)
				{
					f.Frames[i].Content.RD3StartRequest();
				}
			}
		}
	}

	public void RD3EndRequest()
	{
		// Iterate over a snapshot, because the frame callbacks below may open or close forms.
		// Forms added during the loop are not visited, and forms removed during it are still
		// visited.
		LinkedList stack = (LinkedList)(StackForm.clone());
		for (int k=0; k<stack.size(); k++)
		{
			WebForm f = (WebForm)stack.get(k);
			for (int i=0; i<f.Frames.length; i++)
			{
				if (f.Frames[i] != null && f.Frames[i].Content != null)
				{
					// The validate flag is set before the frame's own RD3EndRequest runs, and only
					// for panels in the active form or in a docked form. Panels in other forms
					// keep whatever value they already had.
					if (f == ActiveForm() || f.Docked)
					{
						if (f.Frames[i].Content instanceof IDPanel)
							((IDPanel)f.Frames[i].Content).RD3Validate = true;
					}
					f.Frames[i].Content.RD3EndRequest();
				}
			}
		}
		// ConfStack survives the end of a request only while AlertType() is nonzero. It is emptied
		// as soon as a request ends with AlertType() equal to 0.
		if (AlertType() == 0)
			ConfStack.clear();
	}	
	
	public String WelcomeUrl() { return CompOwner != null ? CompOwner.WelcomeUrl() : iWelcomeURL; }
	/**
	 * The shared-setting accessors below all follow this pattern. With an owner, the call is
	 * forwarded, and a chain of owners resolves to the last one. Only the object that actually
	 * stores the value updates its field and raises RD3Change, so a component's own field stays
	 * untouched and can go stale.
	 */
	public void set_WelcomeUrl(String w) { if (CompOwner != null) CompOwner.set_WelcomeUrl(w); else { iWelcomeURL = w; RD3Change(5); } }
	
	public boolean Widget()
	{
		return CompOwner != null ? CompOwner.Widget() : WidgetMode;
	}
	public void set_Widget(boolean widg)
	{
		if (CompOwner != null)
			CompOwner.set_Widget(widg);
		else
		{
			WidgetMode = widg;
			RD3Change(2);
		}
	}
	
	public int AutoCollapseMenu() { return CompOwner != null ? CompOwner.AutoCollapseMenu() : MenuAutoCollapse; }
	/**
	 * Nothing happens when the value is unchanged. A positive value prepares the command sets for
	 * auto-collapse, while zero or a negative value only stores it. CmdObj must already be set.
	 */
	public void set_AutoCollapseMenu(int v) 
	{ 
		if (CompOwner != null)
			CompOwner.set_AutoCollapseMenu(v); 
		else if(v != MenuAutoCollapse)
		{
			MenuAutoCollapse = v;
			if(MenuAutoCollapse > 0)
			{
				// The loop starts at 1, so CmdSets[0] is never prepared here.
				for (int i=1; i<CmdObj.CmdSets.length; i++) 
				{ 
					CmdObj.CmdSets[i].PrepareForAutocollapse(MenuAutoCollapse);
				}
			}
		}
	}
	
	public String LogoffURL() 
	{ 
		if (CompOwner != null) 
			return CompOwner.LogoffURL(); 
		else 
	    	return iLogoffURL; 
	}
	
	public void set_LogoffURL(String logoff) 
	{ 
	    if (CompOwner != null) 
	    	CompOwner.set_LogoffURL(logoff); 
	    else
	    { 
	    	iLogoffURL = logoff; 
	    	RD3Change(15); 
	    }
	}

	private int iSideMenuWidth = 160;
	public int SideMenuWidth() { return CompOwner != null ? CompOwner.SideMenuWidth() : iSideMenuWidth; }
	public void set_SideMenuWidth(int w) { if (CompOwner != null) CompOwner.set_SideMenuWidth(w); else { iSideMenuWidth = w; RD3Change(17); } }

	public int AccentColor() { return CompOwner != null ? CompOwner.AccentColor() : iAccentColor; }
	public void set_AccentColor(int c) { if (CompOwner != null) CompOwner.set_AccentColor(c); else { iAccentColor = c; RD3Change(18); } }
	public int SecondaryColor() { return CompOwner != null ? CompOwner.SecondaryColor() : iSecondaryColor; }
	public void set_SecondaryColor(int c) { if (CompOwner != null) CompOwner.set_SecondaryColor(c); else { iSecondaryColor = c; RD3Change(21); } }
	public int DangerColor() { return CompOwner != null ? CompOwner.DangerColor() : iDangerColor; }
	public void set_DangerColor(int c) { if (CompOwner != null) CompOwner.set_DangerColor(c); else { iDangerColor = c; RD3Change(22); } }
	public int LightColor() { return CompOwner != null ? CompOwner.LightColor() : iLightColor; }
	public void set_LightColorColor(int c) { if (CompOwner != null) CompOwner.set_LightColorColor(c); else { iLightColor = c; RD3Change(23); } }
	public int DarkColor() { return CompOwner != null ? CompOwner.DarkColor() : iDarkColor; }
	public void set_DarkColor(int c) { if (CompOwner != null) CompOwner.set_DarkColor(c); else { iDarkColor = c; RD3Change(24); } }
	public int BrightColor() { return CompOwner != null ? CompOwner.BrightColor() : iBrightColor; }
	public void set_BrightColor(int c) { if (CompOwner != null) CompOwner.set_BrightColor(c); else { iBrightColor = c; RD3Change(25); } }
	public int VibrantColor() { return CompOwner != null ? CompOwner.VibrantColor() : iVibrantColor; }
	public void set_VibrantColor(int c) { if (CompOwner != null) CompOwner.set_VibrantColor(c); else { iVibrantColor = c; RD3Change(26); } }
	
	public IDVariant RefreshInterval() { return CompOwner != null? CompOwner.RefreshInterval(): iRefreshInterval; }
	/**
	 * The new IDVariant instance is stored as given, and later reads return that same object.
	 */
	public void set_RefreshInterval(IDVariant rf) { if (CompOwner != null) CompOwner.set_RefreshInterval(rf); else { iRefreshInterval = rf; RD3Change(1); } }
	public boolean RefreshUI() { return CompOwner != null? CompOwner.RefreshUI(): iRefreshUI; }
	/**
	 * Unlike the other setters, this one stores the flag without calling RD3Change.
	 */
	public void set_RefreshUI(boolean refresh) { if (CompOwner != null) CompOwner.set_RefreshUI(refresh); else { iRefreshUI = refresh; } }
	
	/**
	 * Adds one "par" child to node. Flags are sent as "1"/"0", numeric settings as decimal
	 * strings, and the M-keys as text resolved through RTCObj. ParamsObj() is called for every
	 * attribute, so each value is read at the moment it is written.
	 */
	public void RD3ServerParams(XMLNode node)
	{
		XMLNode parn;
		parn = node.AddNewElement("par");
		
		parn.SetAttribute("thm",ParamsObj().Theme);
		parn.SetAttribute("sli",ParamsObj().SmartLookupIcon);
		parn.SetAttribute("shd",ParamsObj().ShowDisabledIcons?"1":"0");
		parn.SetAttribute("rai",ParamsObj().RightAlignedIcons?"1":"0");
		parn.SetAttribute("sfi",ParamsObj().ShowFieldImageInValue?"1":"0");
		parn.SetAttribute("sda",ParamsObj().ShowDisabledFieldActivator?"1":"0");
		parn.SetAttribute("tem",Integer.toString(ParamsObj().TooltipErrorMode));
		parn.SetAttribute("frs",ParamsObj().EnableFrameResize?"1":"0");
		parn.SetAttribute("jsu",ParamsObj().UseHTML5Upload?"1":"0");
    	parn.SetAttribute("cpb",ParamsObj().CompletePanelBorders?"1":"0");
       	parn.SetAttribute("uzn",ParamsObj().UseZones ? "1" : "0");
       	parn.SetAttribute("brt",Integer.toString(ParamsObj().BorderType));
        parn.SetAttribute("ued",ParamsObj().UseIDEditor ? "1" : "0");
        parn.SetAttribute("ent",ParamsObj().EnterChangeFocus ? "1" : "0");
        parn.SetAttribute("ars",ParamsObj().PanelFixActiveRowWhenScrolled ? "1" : "0");
        parn.SetAttribute("pls",ParamsObj().PanelsLikeSearch ? "1" : "0");
        parn.SetAttribute("plm",Integer.toString(ParamsObj().PanelsLikeMode));
        parn.SetAttribute("gtp",Integer.toString(ParamsObj().GlobalToolbarPosition));
       	// Concatenating with "" turns a null mask into the text "null" rather than throwing.
       	parn.SetAttribute("cmk",""+ParamsObj().DefaultCurrencyMask);
       	parn.SetAttribute("dmk",""+ParamsObj().DefaultDateMask);
       	parn.SetAttribute("tmk",""+ParamsObj().DefaultTimeMask);
       	parn.SetAttribute("fmk",""+ParamsObj().DefaultFloatMask);
       	
		// Keep the M-numbers stable, because each key is tied to its id. Some keys share an id and
		// therefore always carry the same text: M062 with M001, M055 with M029, and M056 with
		// M030.
		parn.SetAttribute("M001",RTCObj.GetConst("9320F18C-116E-4788-9D72-408754B7414D","Aggiorna la visualizzazione",false));
		parn.SetAttribute("M002",RTCObj.GetConst("B9659CF1-1CF2-43f1-A8B8-BC093C796877","I criteri di ricerca sono stati azzerati",false));
		parn.SetAttribute("M003",RTCObj.GetConst("40309EDE-81DD-407F-8F25-B9C39B01055F","Torna all'applicazione",false));
		parn.SetAttribute("M004",RTCObj.GetConst("A61E8784-7812-44E2-9001-937ED881302F","E' necessario inserire un valore",false));
		parn.SetAttribute("M005",RTCObj.GetConst("E98B1F3C-C3D2-4202-8AE6-539A2CF24551","Cancella Documento",false));
		parn.SetAttribute("M006",RTCObj.GetConst("169C7BE9-A5B4-40E7-AE1B-92B4FE344A5A","Carica Documento",false));
		parn.SetAttribute("M007",RTCObj.GetConst("78F371EA-E7F4-4F30-A3F0-6F7E6924F157","Chiude la videata",false));
		parn.SetAttribute("M008",RTCObj.GetConst("2E8B0CC4-B9E8-4579-906D-8A4E9109CF32","Chiude la videata",false));
		parn.SetAttribute("M009",RTCObj.GetConst("38ABB688-409C-43A8-BA9F-1ECACD08D957","Chiude l'applicazione",false));
		parn.SetAttribute("M010",RTCObj.GetConst("22771A06-0BFD-49B4-B853-FB17DD9E85D7","Chiudi Tutto",false));
		parn.SetAttribute("M011",RTCObj.GetConst("677C7F88-80DD-4483-9003-1268B5852F5C","Gestisci Allegati",false));
		parn.SetAttribute("M012",RTCObj.GetConst("ADCA4013-3CA1-4D6A-AB95-FEFE161F1CA2","Gestisci Commenti",false));
		parn.SetAttribute("M013",RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75","Confermi la cancellazione?",false));
		parn.SetAttribute("M014",RTCObj.GetConst("CD813F50-12CE-4DDF-AFC1-30B5EB8D85A7","Conferma la scelta",false));
		parn.SetAttribute("M015",RTCObj.GetConst("F4DD1CE8-BF24-43AF-9753-1302DFDFE68E","Crea un file PDF per la stampa",false));
		parn.SetAttribute("M016",RTCObj.GetConst("58BF840D-5DA5-4667-B34C-403F3BE24CA0","Confermi?",false));
		parn.SetAttribute("M017",RTCObj.GetConst("AAE29D7E-7545-4115-9945-5CD74D125325","Stampa il report",false));
		parn.SetAttribute("M018",RTCObj.GetConst("B1AC743E-369F-4F50-A80C-F0ABE2850DDF","Click per aprire il documento (|1)",false));
		parn.SetAttribute("M019",RTCObj.GetConst("BAA77E7E-38E7-44C5-A3DD-243896EA653E","Scegli un documento da caricare (max dim. |1):",false));
		parn.SetAttribute("M020",RTCObj.GetConst("EDBD7ED0-0DA7-4877-968F-04F500C68009","Mostra il men\u00f9",false));
		parn.SetAttribute("M021",RTCObj.GetConst("07F7A1CE-D5F3-415C-B18B-221D2A53B11B","Mostra il riquadro",false));
		parn.SetAttribute("M022",RTCObj.GetConst("673FEFC1-2B3E-4FAA-A203-2AE4A0BFF4EA","Nasconde il men\u00f9",false));
		parn.SetAttribute("M023",RTCObj.GetConst("F947D8CD-BBBB-408A-8BCD-F8FE88172649","Nasconde il riquadro",false));
		parn.SetAttribute("M024",RTCObj.GetConst("44F06A32-2D4F-41F5-805A-151C0C38BF1E","Pagina |1 di |2",false));
		parn.SetAttribute("M025",RTCObj.GetConst("6980AD68-ED7B-4072-AA7B-0D6E0601E0D3","Pagina precedente",false));
		parn.SetAttribute("M026",RTCObj.GetConst("3948B6AB-6CC2-487B-BFC7-43E3703F8409","Pagina precedente",false));
		parn.SetAttribute("M027",RTCObj.GetConst("1E96B37D-935E-490B-9D33-BB8644B53528","Pagina successiva",false));
		parn.SetAttribute("M028",RTCObj.GetConst("3B623495-689F-4581-B23B-EA5DE94FDC90","Pagina successiva",false));
		parn.SetAttribute("M029",RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB","Riga |1",false));
		parn.SetAttribute("M030",RTCObj.GetConst("A681B53C-BE95-4FEC-8BBE-99A4C3C27576","Riga |1 di |2",false));
		parn.SetAttribute("M031",RTCObj.GetConst("6ABFFB5D-2E2C-40EF-AD39-9FADA6B96563","Nuova Riga",false));
		parn.SetAttribute("M032",RTCObj.GetConst("B04012F8-21CC-45C3-9879-B32D52AF4061","Inserisci criteri di ricerca",false));
		parn.SetAttribute("M033",RTCObj.GetConst("C3123089-8533-472D-91BC-F394F71B4FEF","DATI MODIFICATI",false));
		parn.SetAttribute("M034",RTCObj.GetConst("198FC43B-3EFC-4326-9E28-3077DD5C4107","Annulla le modifiche",false));
		parn.SetAttribute("M035",RTCObj.GetConst("27745E44-6434-4FD9-97FD-8A38D1B51D57","Cerca i dati tramite i criteri di ricerca",false));
		parn.SetAttribute("M036",RTCObj.GetConst("3C3FA079-82BB-4F79-8352-A38E00BE0E4C","Cancella la riga selezionata",false));
		parn.SetAttribute("M037",RTCObj.GetConst("7A5319D1-4527-4248-8274-938516E162A0","Deseleziona tutte le righe",false));
		parn.SetAttribute("M038",RTCObj.GetConst("CABC5476-EF69-4F9D-AC4A-11B26625A963","Duplica la riga",false));
		parn.SetAttribute("M039",RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165","Visualizza la lista o il dettaglio",false));
		parn.SetAttribute("M040",RTCObj.GetConst("894F3A97-E470-4524-AC63-6761FF30FEC8","Vai ad una riga vuota per inserire un nuovo dato",false));
		parn.SetAttribute("M041",RTCObj.GetConst("47E3DDC3-8074-42FD-9388-5227AF374A5D","Blocca i dati",false));
		parn.SetAttribute("M042",RTCObj.GetConst("25B0C66D-51F0-44BB-9B3E-B5C4604D4D0A","Mostra i checkbox per la selezione multipla delle righe",false));
		parn.SetAttribute("M043",RTCObj.GetConst("0396E047-4630-4059-B451-DE792393929F","Mostra i bottoni per la selezione delle righe",false));
		parn.SetAttribute("M044",RTCObj.GetConst("BF8E9457-11AB-4EAA-889E-9477F2380097","Ricarica i dati dal database",false));
		parn.SetAttribute("M045",RTCObj.GetConst("59DD9DD1-1E4E-47DF-B2B2-61A28E85D98F","Seleziona tutte le righe",false));
		parn.SetAttribute("M046",RTCObj.GetConst("B5D47A63-66DA-49F6-BF37-0D5762173EDE","Trova i dati nel database",false));
		parn.SetAttribute("M047",RTCObj.GetConst("CC63539D-2E1F-46CB-AEF9-F1DD14EEFDBA","Permetti di modificare i dati",false));
		parn.SetAttribute("M048",RTCObj.GetConst("2769ADE5-2860-4F74-907C-57F84D893EAE","Registra le modifiche",false));
		parn.SetAttribute("M049",RTCObj.GetConst("E86FAD7D-D471-4BAB-A551-B7D348CF8F20","Vai alla fine",false));
		parn.SetAttribute("M050",RTCObj.GetConst("45ED1144-48EE-4B32-852C-91FCCDF88930","Vai alla fine",false));
		parn.SetAttribute("M051",RTCObj.GetConst("E94579CB-4078-4A7d-803F-55E270FCACCD","Vai all'inizio",false));
		parn.SetAttribute("M052",RTCObj.GetConst("146D7307-76B5-4252-A762-B9CBF88F7C57","Vai all'inizio",false));
		parn.SetAttribute("M053",RTCObj.GetConst("BCEBD1D9-23E1-4087-9AE0-1FBE3143E84C","Videate Aperte",false));
		parn.SetAttribute("M054",RTCObj.GetConst("FAD9E562-D3CF-41C4-A548-F06997EC3C4A","Visualizza Documento",false));
		parn.SetAttribute("M055",RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB","Riga |1",false));
		parn.SetAttribute("M056",RTCObj.GetConst("A681B53C-BE95-4FEC-8BBE-99A4C3C27576","Riga |1 di |2",false));
		parn.SetAttribute("M057",RTCObj.GetConst("58C9F7B6-E6E6-4BAB-B184-2D0C18569BF8","Esporta i dati in Excel",false));
		parn.SetAttribute("M058",RTCObj.GetConst("0D21AD28-8DEB-47F5-B216-CF09387064EE","Errore:",false));
		parn.SetAttribute("M059",RTCObj.GetConst("664A0C65-7966-4B99-9A34-197D66E43498","Effetti:",false));
		parn.SetAttribute("M060",RTCObj.GetConst("6DB549C8-7FD6-4079-B725-96F50670CA0D","Cosa fare:",false));
		parn.SetAttribute("M061",RTCObj.GetConst("81CAF4C5-9473-4217-A80D-3A65F53692D7","Causa:",false));
		parn.SetAttribute("M062",RTCObj.GetConst("40309EDE-81DD-407F-8F25-B9C39B01055F","Torna all'applicazione",false));
		parn.SetAttribute("M063",RTCObj.GetConst("43A079DF-1B3F-4A4C-A5EB-C82B52ABD31A","Attendere prego...",false));
		
		parn.SetAttribute("M064",RTCObj.GetConst("25FDAC1D-F960-45F2-883E-2076D96D2715","Mostra/Nasconde i raggruppamenti",false));
		parn.SetAttribute("M065",RTCObj.GetConst("8D797BA1-E282-44a2-BD8B-586378B96186","Mostra i comandi per la selezione delle righe",false));
	}

}
