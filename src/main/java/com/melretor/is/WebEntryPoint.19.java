package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDL;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.SimpleCrypter;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;

public class WebEntryPoint implements java.io.Serializable, HttpSessionBindingListener, IWebEntryPoint {


	transient public HttpServletRequest Request;
	public String iLogoffURL = "";
	public String RealPath = ""; //Percorso reale del sito web
	public RTCEngine RTCObj;
	public DTTEngine DTTObj = new DTTEngine();
	public IMDBObj IMDB;

	public LinkedList StackForm = new LinkedList();
	private ArrayList CompList = new ArrayList();
	public String SessionName = "";
	public static ServerSessionManager SSManager;

	/**
	 * @return true solamente se il browser permette l'upload di file multipli
	 * oppure l'upload di file in modalita' drag & drop
	 */
	public boolean SupportsHTML5Upload() {
		boolean useHTML5 = false;
		if (ParamsObj().UseHTML5Upload) {
			int browserType = BrowserInfo(false);
			int browserVer = BrowserInfo(true); 
			if (browserType == 2 || browserType == 11)
				useHTML5 = true;
			if (browserType == 3)
				if (browserVer >= 6)  
					useHTML5 = true;
			if (browserType == 4)
				if (browserVer >= 4)  
					useHTML5 = true;
			if (browserType == 1)
				if (browserVer >= 10)  
					useHTML5 = true;
		}
		return useHTML5;
	}

	/**
	 * Restituisce la mappa degli headers associati alla request HTTP
	 */
	public IDMap GetRequestHeaders() {
		IDMap headers = new IDMap();
		if (Request != null) {
			Enumeration hh = Request.getHeaderNames();
			while (hh.hasMoreElements()) {
				String hn = (String)hh.nextElement();
				if (hn != null) 
					headers.set_Value(new IDVariant(hn), new IDVariant(Request.getHeader(hn)));
			}
		}
		return headers;
	}

	public String GetRequestBody() throws Exception {
		String encoding = Request.getCharacterEncoding();
		StringBuilder sb = new StringBuilder();
		ServletInputStream inputStream = Request.getInputStream();
		if (inputStream != null) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding == null ? "UTF-8" : encoding));
			char[] charBuffer = new char[128];
			int bytesRead;
			while ((bytesRead = bufferedReader.read(charBuffer)) > 0)
				sb.append(charBuffer, 0, bytesRead);	
		}
		return sb.toString();
	}

	private synchronized void readObject(ObjectInputStream in) throws Exception {
		boolean SkipDynCmpSave = System.getProperty("inde.custom.session.save", "").compareToIgnoreCase("false") == 0;

		if (!SkipDynCmpSave) {
			//Processo i componenti presenti in sessione che non sono nella codebase
			int nComp = in.readInt();
			if (nComp != 0){

				URLClassLoader cl = (URLClassLoader)Thread.currentThread().getContextClassLoader();
				Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] {URL.class});
				addURL.setAccessible(true);

				for (int j = 0; j < nComp; j++){
					String cmpJarPath = in.readUTF();
					addURL.invoke(cl, new Object[] {new File(cmpJarPath).toURI().toURL()});
				}
			}
		}

		in.defaultReadObject();

		IMDB.Reset();

		//Processo i forms che hanno componenti derivati da Panel (IDPanel)
		ListIterator i = StackForm.listIterator();
		while (i.hasNext()){
			WebForm f = (WebForm)i.next();
			for (int j = 0; j < f.Frames.length; j++)
				if (f.Frames[j] != null && f.Frames[j].Content instanceof IDPanel)
					((IDPanel)f.Frames[j].Content).afterSerializeRead();
		}

		if (!Glb.ClassWithPackage(getClass())) {
			IDVariant.ConvertNullToValue = ParamsObj().ConvertNullToValue;
			IDVariant.InitDefaultMasks(ParamsObj().DefaultDateMask, ParamsObj().DefaultTimeMask);
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws Exception {
		boolean SkipDynCmpSave = System.getProperty("inde.custom.session.save", "").compareToIgnoreCase("false") == 0;
		
		if (!SkipDynCmpSave) {
			//Memorizzo i Jar che contengono componenti specifici che non stanno in WEB-INF/lib
			ArrayList JarList = new ArrayList();
			String WebInfLibDir = RealPath + "/WEB-INF/lib/";
			ListIterator pos = CompList.listIterator();
			while (pos.hasNext()) {
				WebEntryPoint cmp = (WebEntryPoint)pos.next();
				ClassLoader cl = cmp.getClass().getClassLoader();
				if (cl instanceof URLClassLoader) {
					URL[] urls = ((URLClassLoader)cl).getURLs();
					String clUrl = (urls.length == 1 ? new File(urls[0].toURI()).getAbsolutePath() : null);
					if (clUrl != null) {
						if ((clUrl.length() <= WebInfLibDir.length() || clUrl.substring(0, WebInfLibDir.length()).compareToIgnoreCase(WebInfLibDir) != 0)) 
							//Il componente e' nella chiave solo se il suo Jar non sta nella WEB-INF/lib
							JarList.add(clUrl);
					}
				}
			}
			out.writeInt(JarList.size());
			for (int i = 0; i < JarList.size(); i++)
				out.writeUTF((String)JarList.get(i));
		}
		out.defaultWriteObject();
	}

	public static java.util.Date ShutDownTime = new java.util.Date(0);
	private int ShutDownMessage = 0;
	private static String iComPassword = ""; 
	public static String ComPassword() {
		synchronized (iComPassword) {
			return iComPassword;
		}
	}

	public static void set_ComPassword(String NewVal) {
		synchronized (iComPassword) {
			iComPassword = NewVal;
		}
	}

	public static void HandleComRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			String message = req.getParameter("$$Message$$");
			if (message == null) {
				//Analizzo il QueryString per recuperare il parametro $$Message$$
				String query = req.getQueryString();
				if (query != null && query.length() > 1) { //Analizzo solo se c'e' qualcosa oltre il ?
					String[] params = query.split("&");
					for (int i = 0; i < params.length; i++) {
						String[] par = params[i].split("=");
						String key = URLDecoder.decode(par[0], "UTF-8");
						String value = URLDecoder.decode(par[1], "UTF-8");
						if (key.equals("$$Message$$")) {
							message = value;
							break;
						}
					}
				}
			}

			if (message == null)
				return;

			if (WebEntryPoint.ComPassword().length() == 0) 
				return; //Il servizio viene abilitato solo se e' settata la password

			SimpleCrypter sc = new SimpleCrypter();
			try {
				message = sc.Decrypt(WebEntryPoint.ComPassword(), message);
			} catch (Exception e) {
				message = null;
			}

			if (message == null || message.length() == 0)
				return;

			if (message.length() > 4 && message.substring(0,4).equals("SHUT")) {
				if (message.substring(4).equals("UNDO")) {
					synchronized (WebEntryPoint.ShutDownTime) {
						WebEntryPoint.ShutDownTime = new java.util.Date(0);
					}
					resp.getOutputStream().print("Undo ShutDown completed");
					return;
				}

				//Data e ora dello shutdown nel formato ddMMyyyy HHmmss
				java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("ddMMyyyy HHmmss");
				java.util.Date sdt = df.parse(message.substring(4), new java.text.ParsePosition(0));
				long sdtt = sdt.getTime();
				long nowt = (new java.util.Date()).getTime();
				if (nowt > sdtt && nowt - sdtt <= 30000) //Se l'orario della richiesta e' gia' stato superato da non piu' di 30 sec 
					sdtt = nowt + 1000; //lo considero valido come se fosse tra un secondo

				if (sdtt > nowt && sdtt - nowt <= 1800000) {
					synchronized (ShutDownTime) {
						ShutDownTime = sdt;
					}
					resp.getOutputStream().print("ShutDown scheduled at " + sdt.toString());
				} else {
					resp.getOutputStream().print("ShutDown not scheduled. Invalid date/time: " + sdt.toString());
				}
				return;
			}

			if (message.length() > 5 && message.substring(0, 5).equals("TRACE")) {
				TraceManager tm = null;
				synchronized (req.getSession().getServletContext()) {
					tm = (TraceManager)req.getSession().getServletContext().getAttribute("$TraceManager$");
					if (tm == null) {
						tm = new TraceManager();
						req.getSession().getServletContext().setAttribute("$TraceManager$", tm);
						tm.TraceEvent(new IDVariant("APPRESTART"), new IDVariant("L'applicazione e' stata riavviata"), false);
					}
				} 
				message = message.substring(6);
				String[] tk = message.split(",");
				int PollingTime = Integer.parseInt(tk[0]);
				int FullDebug = Integer.parseInt(tk[1]);
				String SessList = tk.length == 3 ? tk[2] : "";
				tm.Update(PollingTime, SessList);
				resp.setContentType("application/xml;charset=UTF-8"); 
				resp.getWriter().write(tm.SaveToXML(req, FullDebug != 0));
				return;
			}

			String sessID = req.getParameter("$$SessID$$");
			//Genero un vettore con gli oggetti sessione (Servlet oppure ServerSession) su cui eseguire un action richiesta alla console
			ArrayList SessToNotify = new ArrayList();

			if (sessID != null && sessID.length() > 0) {
				//Recupera la sessione relativa al sessionID dato
				Object sess = null;
				ServletContext context = req.getSession().getServletContext();
				synchronized (context) {
					java.util.Map sessions = (java.util.Map)context.getAttribute("sessions");
					sess = sessions.get(sessID);
				}
				if (sess == null && sessID.startsWith("SS-")) {
					//Cerco la ServerSession con il nome dato
					sess = SSManager.GetSessionByName(sessID.substring(3));
				}
				
				if (sess == null){
					resp.getOutputStream().print("Session with ID = " + sessID + " not found");
					return;
				}
				if (sess instanceof HttpSession) {
					WebEntryPoint wep = (WebEntryPoint)((HttpSession)sess).getAttribute("WEP");
					if (wep == null){
						resp.getOutputStream().print("Session with ID = " + sessID + " not yet initialized");
						return;
					}
				}
				SessToNotify.add(sess);
			} else {
				//Mette nella lista tutte le sessioni servlet attive
				ServletContext context = req.getSession().getServletContext();
				synchronized (context){
					java.util.Map sessions = (java.util.Map)context.getAttribute("sessions");
					java.util.Iterator pos = sessions.entrySet().iterator();
					while (pos.hasNext()) {
						java.util.Map.Entry de = (java.util.Map.Entry)pos.next();
						HttpSession sess = (HttpSession)de.getValue();
						WebEntryPoint wep = (WebEntryPoint)sess.getAttribute("WEP");
						if (wep == null) {
							continue;
						}
						SessToNotify.add(sess);
					}
				}
			}

			if (message.equals("NUMSES")) {
				resp.getOutputStream().print(SessToNotify.size());
				return;
			}

			if (message.equals("ABANDON") && SessToNotify.size() == 0){
				resp.getOutputStream().print("No session running");
				return;
			}

			for (int i = 0; i < SessToNotify.size(); i++) {
				Object sess = SessToNotify.get(i);
				WebEntryPoint wep = null;
				if (sess instanceof HttpSession) 
					wep = (WebEntryPoint)((HttpSession)sess).getAttribute("WEP");
				else if (sess instanceof ServerSession)
					wep = ((ServerSession)sess).MainFrm;
				if (message.equals("ABANDON")){
					if (sess instanceof HttpSession) {
						HttpSession ss = (HttpSession)sess;
						ServletContext context = ss.getServletContext();
						synchronized (context) {
							java.util.Map sessions = (java.util.Map)context.getAttribute("sessions");
							sessions.remove(ss.getId());
						}
						TraceManager tm = null;
						synchronized (req.getSession().getServletContext()) {
							tm = (TraceManager)req.getSession().getServletContext().getAttribute("$TraceManager$");
						}
						if (tm != null)
							tm.EndSession(ss.getId());
						try {
							ss.setAttribute("WEP", null);
							ss.invalidate();
						} catch (Exception ee){
						}
					} else if (sess instanceof ServerSession) {
						ServerSession ss = (ServerSession)sess;
						SSManager.EndSession(ss.SessionName);
					}
				} else if (message.length() > 6 && message.substring(0, 6).equals("MSGBOX")) {
					wep.set_AlertMessage(new IDVariant(message.substring(6)));
				} else if (message.equals("RESSTAT")){
					TraceManager tm = null;
					synchronized (req.getSession().getServletContext()) {
						tm = (TraceManager)req.getSession().getServletContext().getAttribute("$TraceManager$");
					}
					if (tm != null) {
						if (sess instanceof HttpSession) {
							HttpSession ss = (HttpSession)sess;
							tm.ResetStat(ss.getId());
						} else if (sess instanceof ServerSession) {
							ServerSession ss = (ServerSession)sess;
							tm.ResetStat("SS-" + ss.SessionName);
						}
					}
				} else {
					XMLNode root = null;
					XMLDoc xml = new XMLDoc();
					if (xml.LoadFromString(message)) {
						while (xml.HasNextNode() && root == null) {
							XMLNode n = xml.GetNextNode();
							if (n.Type() == 1) //Nodo elemento
								root = n;
						}
					}

					if (sess instanceof HttpSession) {
						synchronized (wep) {
							if (root != null) 
								wep.OnBrowserMessage(new IDVariant("AppMessage"), root, new IDVariant());
							else 
								wep.OnBrowserMessage(new IDVariant(message), null, new IDVariant());
						}
					} else if (sess instanceof ServerSession) {
						ServerSession ss = (ServerSession)sess;
						SSManager.SendMessage("COM", ss.SessionName, message, null);
					}
				}
			}
			resp.getOutputStream().print("OK");
		} catch (Exception e) {
			e.printStackTrace(System.err);
			resp.getOutputStream().print("EXCEPTION\n\n");
			if (e.getMessage() != null)
				resp.getOutputStream().print(e.getMessage());
		}
	}

	public void CheckRestartWarning() {
		synchronized (ShutDownTime) {
			if (ShutDownTime.getTime() > 0) {
				//Se e' attiva la prenotazione per il restart
				int deltaMin = (int)Math.ceil((ShutDownTime.getTime() - System.currentTimeMillis()) / 60000.0);
				if (deltaMin >= 0 && ShutDownMessage == 0 && deltaMin <= 1)
					ShutDownMessage = 1;

				IDVariant msg = new IDVariant();
				if (deltaMin >= 0 && ShutDownMessage == 0) {
					ShutDownMessage = 1;
					msg = IDL.FormatMessage(new IDVariant(RTCObj.GetConst("09FBCD44-0100-47DE-BC87-6A33FB5AFC1C", "L'applicazione è in fase di aggiornamento e verrà riavviata tra |1 minuti. Si consiglia di terminare la sessione di lavoro e chiudere il browser")), new IDVariant(deltaMin));
					if (iLogoffURL.length() > 0)
						msg = IDL.Add(msg, new IDVariant(RTCObj.GetConst("2CCC6E02-DBC6-441f-BDCB-8BC7CC9B0D2D", " cliccando sull'icona X in alto a destra")));
				} else if (deltaMin >= 0 && ShutDownMessage == 1 && deltaMin <= 1) {
					ShutDownMessage = 2;
					msg = new IDVariant(RTCObj.GetConst("CFDACC16-E400-468E-A8E5-315D7AF44EF5", "L'applicazione è in fase di aggiornamento e verrà riavviata tra 1 minuto. Salvare i dati e chiudere il browser prima possibile"));
				} 
				this.set_AlertMessage(msg);
			}
		}
	}

	public WebEntryPoint CreateWEP() {
		return null;
	}

	/**
	 * Dispatcher di eventi provenienti da altre sessioni tramite l'oggetto ServerSession
	 */
	public void OnSessionMessage(IDVariant SessionName, IDVariant Message, IDArray Args, IDVariant Result) {
		DispatchToComp("OnSessionMessage", new Object[] { SessionName, Message, Args, Result});
	}

	public boolean IsServerSession() {
		return !this.SessionName.equals(""); 
	}

	/**
	 * Invia un messaggio ad un'altra sessione. Equivale a fare 'SendSessionMessage(ToSessionName, Msg, 5000)'
	 */
	public IDVariant SendSessionMessage(String ToSessionName, String Msg) {
		return SendSessionMessage(ToSessionName, Msg, 5000); 
	}

	
	/**
	 * Invia un messaggio ad un'altra sessione
	 * @param ToSessionName: Nome della sessione destinataria
	 * @param Msg: Messaggio inviato all'oggetto sessione destinatario (vedi l'override onSessionMessage)
	 * @param Timeout: millisecondi di attesa; se <= 0 si attendono 30 sec, se 0 l'attesa della risposta si allunga di 24 ore
	 */
	public IDVariant SendSessionMessage(String ToSessionName, String Msg, int Timeout) {
		return SendSessionMessage(ToSessionName, Msg, Timeout, new IDArray()); 
	}

	/**
	 * Invia un messaggio ad un'altra sessione
	 * @param Args: Array passato come argomento dell'evento, si tratta di un vettore di IDVariant
	 */
	public IDVariant SendSessionMessage(String ToSessionName, String Msg, int Timeout, IDArray Args) {
		long end = System.currentTimeMillis() + (Timeout <= 0 ? 30000 : Timeout);

		for (int i = 0; i < Args.Size(); i++) {
			Object arg = Args.GetNative().get(i);
			if (arg != null && !(arg instanceof IDVariant)) 
				DTTObj.AddMsg(2, "", 400, "MainFrm.SendSessionMessage", "It's not recommended to pass objects as arguments of a message to avoid problems of concurrent memory access");			
		}

		IDVariant result = new IDVariant();
		try {
			//Aspetto fino al timeout per vedere se il messaggio viene accettato
			boolean send = false;
			while (System.currentTimeMillis() < end) {
				result = SSManager.SendMessage(this.SessionName, ToSessionName, Msg, Args);
				synchronized (result) {
					send = result.Type != 0;
				}
				if (send)
					break;
				Thread.sleep(50);
			}

			if (!send) //timeout di notifica raggiunto
				return new IDVariant();

			//Se Timeout == 0 allungo l'attesa della risposta di 24 ore
			if (Timeout == 0)
				end += 3600 * 24 * 1000;

			while (System.currentTimeMillis() < end) {
				synchronized (result) {
					if (Timeout == -1 && result.Type == 1 && result.intValue() == -1) {
						result.set(new IDVariant());
						return new IDVariant(0L); //Ritorna che non c'e' risposta ma c'era il destinatario
					} else if (result.Type != 1 || result.intValue() > 0) {
						IDVariant r = result.Type == 1 ? new IDVariant() : new IDVariant(result);
						result.set(new IDVariant());
						return r;
					}
				}
				Thread.sleep(50);
			}
			synchronized (result) {
				result.set(new IDVariant());
				return new IDVariant();
			}
		} catch (InterruptedException e) {
			return result;
		}
	}

	class ProgressBar implements java.io.Serializable
	{
		int m_Present = 0;
		int m_Total = 1;
		String m_Message = "";

		public String FileName;
		WebEntryPoint MainFrm = null;
		boolean Abortable = false; 
		boolean Aborted = false;

		public ProgressBar(WebEntryPoint w){
			MainFrm = w;
			FileName = "PRG" + (int)(Math.random() * Integer.MAX_VALUE) + ".xml";
			MainFrm.AddTempFile(w.TempPath() + File.separator + FileName);
		}

		public void StartPhase(int Total, String Msg, boolean CanAbort) throws javax.xml.transform.TransformerConfigurationException, javax.xml.transform.TransformerException, java.io.IOException {
			if (MainFrm.IsServerSession()) {
				synchronized (this) {
					if (Total != 0)
						m_Total = Total;
					m_Present = 0;
					Abortable = CanAbort;
					Aborted = false;
				}
			} else {
				if (Total != 0)
					m_Total = Total;
				m_Present = 0;
				m_Message = Msg;

				XMLDoc XmlObj = new XMLDoc();
				XMLNode XmlChild = XmlObj.AddNewElement("ROOT");
				XmlChild.AddTextNode("PRESENT", Integer.toString(m_Present));
				XmlChild.AddTextNode("TOTAL", Integer.toString(m_Total));
				XmlChild.AddTextNode("CANABORT", (CanAbort ? "-1" : "0")); //La variabile diventa un intero assegnando -1 (true) o 0 (false)
				XmlChild.AddTextNode("MESSAGE", m_Message);
				XmlObj.Save(MainFrm.TempPath() + File.separator + FileName);
			}
		}

		/**
		 * Verifica se continuare nella fase corrente. Se la barra di progressione viene abortita si ottiene false
		 */
		public boolean TrackPhase(int Present,int Total){
			if (MainFrm.IsServerSession()) {
				synchronized (this) {
					//Aggiorno i contatori
					if (Present == -1)
						m_Present++;
					else
						m_Present = Present;
					if (Total != -1)
						m_Total = Total;
					//Limito la posizione al totale
					if (m_Present > m_Total)
						m_Present = m_Total;
					return !Aborted; 
				}
			} 
			
			//Aggiorno i contatori
			if (Present == -1)
				m_Present++;
			else
				m_Present = Present;
			if (Total != -1)
				m_Total = Total;
			//Limito la posizione al totale
			if (m_Present > m_Total)
				m_Present = m_Total;
			try{
				//Controllo se mi e' stato chiesto di abortire ricercando il file di trigger '.kill'
				File f = new File(MainFrm.TempPath() + File.separator + FileName + ".kill");
				if (f.exists()){
					//Era stato attivato il kill
					try{
						//cancello il trigger
						f.delete();
					}catch (Exception ee){
						;}
					try{
						//cancello il file corrente
						f = new File(MainFrm.TempPath() + File.separator + FileName);
						f.delete();
						return false;
					}catch (Exception ee){
						return false;}
				}

				XMLDoc XmlObj = new XMLDoc();
				XmlObj.Load(MainFrm.TempPath() + File.separator + FileName);
				if (!XmlObj.HasNextNode()) 
					return false;
				XMLNode XmlChild = XmlObj.GetNextNode();
				while (XmlChild.HasNextNode()) {
					XMLNode XmlText = XmlChild.GetNextNode();
					if (XmlText.Name().equals("PRESENT")) 
						XmlText.GetNextNode().set_Value(Integer.toString(m_Present));
					if (XmlText.Name().equals("TOTAL")) 
						XmlText.GetNextNode().set_Value(Integer.toString(m_Total));
				}
				XmlObj.Save(MainFrm.TempPath() + File.separator + FileName);
				return true;
			}catch (Exception ee){
				return false;
			}
		}

		public float GetProgress(boolean Abort) {
			synchronized (this) {
				if (Abort && Abortable) 
					Aborted = true; 
				return (float)m_Present / (float)m_Total;
			}
		}

	}

}
