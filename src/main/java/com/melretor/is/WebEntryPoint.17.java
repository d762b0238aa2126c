package com.melretor.is;
import com.melretor.DTTEngine;
import com.melretor.IWebEntryPoint;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

	public String iWelcomeURL        = "";
	public String RealPath           = "";
	public DTTEngine DTTObj          = new DTTEngine();
	public boolean RD3CanOWA         = false;
	public boolean RD3EnableOWA      = false;
	
	
	/**
	 * Builds the list of URLs the client caches for offline use. The order is: UI scripts and css,
	 * RD4 scripts, the welcome URL, custom files, images, rtcconst.ini, voice files, fonts, then
	 * custom additions. Entries are paths relative to the application or "?WCI=RD3&WCE=GZ&FN=..."
	 * query URLs. CreateServiceWorker relies on the FN= part to find the file on disk. The list is
	 * not deduplicated.
	 */
	public ArrayList GetManifestFileList () {
		ArrayList CachedFiles = new ArrayList();
		
		if (ParamsObj().UseFluid) {
			// A nonzero ICDebug lists every script separately. Zero lists the single combined
			// script instead.
			if (ParamsObj().ICDebug != 0) {
				// separate files
				CachedFiles.add("fluid/app.js");
				CachedFiles.add("fluid/view.js");
				CachedFiles.add("fluid/element.js");
				CachedFiles.add("fluid/utils.js");
				CachedFiles.add("fluid/widget.js");
				CachedFiles.add("fluid/objects/animation/clientanimation.js");
				CachedFiles.add("fluid/objects/base/container.js");
				CachedFiles.add("fluid/objects/base/span.js");
				CachedFiles.add("fluid/objects/base/meter.js");
				CachedFiles.add("fluid/objects/base/button.js");
				CachedFiles.add("fluid/objects/base/device.js");
				CachedFiles.add("fluid/objects/base/shellEmulator/shellEmulator.js");
				CachedFiles.add("fluid/objects/base/input.js");
				CachedFiles.add("fluid/objects/base/link.js");
				CachedFiles.add("fluid/objects/base/image.js");
				CachedFiles.add("fluid/objects/base/iframe.js");
				CachedFiles.add("fluid/objects/base/altcontainer.js");
				CachedFiles.add("fluid/objects/base/splitview.js");
				CachedFiles.add("fluid/objects/base/svg.js");
				CachedFiles.add("fluid/objects/base/video.js");
				CachedFiles.add("fluid/objects/base/dialog.js");
				CachedFiles.add("fluid/objects/base/menulist.js");
				CachedFiles.add("fluid/objects/base/menuitem.js");
				CachedFiles.add("fluid/objects/base/autocomplete.js");
				CachedFiles.add("fluid/objects/base/headerlist.js");
				CachedFiles.add("fluid/objects/maskedinput/maskedinp.js");
				CachedFiles.add("fluid/objects/fluid/idfMessagesPump.js");
				CachedFiles.add("fluid/objects/fluid/idfShell.js");
				CachedFiles.add("fluid/objects/fluid/bundles/resources.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfControl.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfCustomElement.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfFrame.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfMessage.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfProgressDialog.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfView.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfVisualStyle.js");
				CachedFiles.add("fluid/objects/fluid/widgets/idfWebEntryPoint.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfBook.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfBookPage.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfSection.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfBox.js");
				CachedFiles.add("fluid/objects/fluid/widgets/book/idfSpan.js");
				CachedFiles.add("fluid/objects/fluid/widgets/buttonbar/idfButtonBar.js");
				CachedFiles.add("fluid/objects/fluid/widgets/chart/idfChart.js");
				CachedFiles.add("fluid/objects/fluid/widgets/command/idfCommandList.js");
				CachedFiles.add("fluid/objects/fluid/widgets/command/idfCommand.js");
				CachedFiles.add("fluid/objects/fluid/widgets/indicator/idfIndicator.js");
				CachedFiles.add("fluid/objects/fluid/widgets/indicator/idfIndicatorList.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfPanel.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfPanelPage.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfGroup.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfField.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfFieldValue.js");
				CachedFiles.add("fluid/objects/fluid/widgets/panel/idfFilterPopup.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tabbedview/idfTabbedView.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tabbedview/idfTab.js");
				CachedFiles.add("fluid/objects/fluid/widgets/timer/idfTimerList.js");
				CachedFiles.add("fluid/objects/fluid/widgets/timer/idfTimer.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tree/idfTree.js");
				CachedFiles.add("fluid/objects/fluid/widgets/tree/idfTreeNode.js");
			}
			else {
				// combined client script
				CachedFiles.add("?WCI=RD3&WCE=GZ&FN=fluid/appclient.min.js");
			}
			
			
			// third party scripts
			CachedFiles.add("fluid/objects/fluid/fluid.js");
			// These scripts are cached in both debug and combined mode.
			CachedFiles.add("fluid/objects/animation/shifty.min.js");
			CachedFiles.add("fluid/objects/base/autosize.min.js");
			CachedFiles.add("fluid/objects/hammer/Hammer.min.js");
			CachedFiles.add("fluid/objects/moment/moment-with-locales.min.js");
			CachedFiles.add("fluid/objects/moment/moment-timezone-with-data.min.js");
			CachedFiles.add("fluid/objects/tippy/popper.min.js");
			CachedFiles.add("fluid/objects/tippy/tippy.min.js");

			
		}
		else {
			
			// css
			if (ParamsObj().ICDebug != 0) {
				// separate css file
				CachedFiles.add("rd3.css");
			}
			else {
				// Same FN= query form as the combined scripts.
				CachedFiles.add("?WCI=RD3&WCE=GZ&FN=rd3_sm.css");
			}
			
			
			// js1
			if (ParamsObj().ICDebug != 0) {
				// separate js files
				CachedFiles.add("RD3/ClientMessages.js");
				CachedFiles.add("RD3/ClientParams.js");
				CachedFiles.add("RD3/DDManager.js");
				CachedFiles.add("RD3/Desktop.js");
				CachedFiles.add("RD3/GlobalObject.js");
				CachedFiles.add("RD3/HashTable.js");
				CachedFiles.add("RD3/KBManager.js");
				CachedFiles.add("RD3/MessagePump.js");
				CachedFiles.add("RD3/MessagePumpRD4.js");
				CachedFiles.add("RD3/OWAMessagePump.js");
				CachedFiles.add("RD3/ServerParams.js");
				CachedFiles.add("RD3/Shell.js");
				CachedFiles.add("RD3/TooltipManager.js");
				// debug
				CachedFiles.add("RD3/Debug/DebuggerItem.js");
				CachedFiles.add("RD3/Debug/DebuggerManager.js");
				// events
				CachedFiles.add("RD3/Events/ClientEvents.js");
				CachedFiles.add("RD3/Events/IDEvent.js");
				// gfx
				CachedFiles.add("RD3/GFX/GFX.js");
				CachedFiles.add("RD3/GFX/GFXManager.js");
				CachedFiles.add("RD3/GFX/IDScroll.js");
				// objects
				CachedFiles.add("RD3/Objects/ATimer.js");
				CachedFiles.add("RD3/Objects/Book.js");
				CachedFiles.add("RD3/Objects/BookBox.js");
				CachedFiles.add("RD3/Objects/BookPage.js");
				CachedFiles.add("RD3/Objects/BookSection.js");
				CachedFiles.add("RD3/Objects/BookSpan.js");
				CachedFiles.add("RD3/Objects/ButtonBar.js");
				CachedFiles.add("RD3/Objects/CmdList.js");
				CachedFiles.add("RD3/Objects/Command.js");
				CachedFiles.add("RD3/Objects/Graph.js");
				CachedFiles.add("RD3/Objects/IDCombo.js");
				CachedFiles.add("RD3/Objects/IDEditor.js");
				CachedFiles.add("RD3/Objects/IDPanel.js");
				CachedFiles.add("RD3/Objects/IndHandler.js");
				CachedFiles.add("RD3/Objects/Indicator.js");
				CachedFiles.add("RD3/Objects/Message.js");
				CachedFiles.add("RD3/Objects/MessageBox.js");
				CachedFiles.add("RD3/Objects/MessageTooltip.js");
				CachedFiles.add("RD3/Objects/PCell.js");										
				CachedFiles.add("RD3/Objects/PDFPrint.js");
				CachedFiles.add("RD3/Objects/PField.js");
				CachedFiles.add("RD3/Objects/PGroup.js");
				CachedFiles.add("RD3/Objects/PListGroup.js");
				CachedFiles.add("RD3/Objects/PopupControl.js");
				CachedFiles.add("RD3/Objects/PopupDelay.js");
				CachedFiles.add("RD3/Objects/PopupError.js");
				CachedFiles.add("RD3/Objects/PopupFilter.js");
				CachedFiles.add("RD3/Objects/PopupFrame.js");
				CachedFiles.add("RD3/Objects/PopupPreview.js");
				CachedFiles.add("RD3/Objects/PPage.js");
				CachedFiles.add("RD3/Objects/PValue.js");
				CachedFiles.add("RD3/Objects/ScreenZone.js");
				CachedFiles.add("RD3/Objects/SubForm.js");
				CachedFiles.add("RD3/Objects/Tab.js");
				CachedFiles.add("RD3/Objects/TabbedView.js");
				CachedFiles.add("RD3/Objects/Tree.js");
				CachedFiles.add("RD3/Objects/TreeNode.js");
				CachedFiles.add("RD3/Objects/TimerHandler.js");
				CachedFiles.add("RD3/Objects/ValueList.js");
				CachedFiles.add("RD3/Objects/ValueListItem.js");
				CachedFiles.add("RD3/Objects/VisAttrList.js");
				CachedFiles.add("RD3/Objects/VisAttrObj.js");
				CachedFiles.add("RD3/Objects/VoiceHandler.js");
				CachedFiles.add("RD3/Objects/WebEntryPoint.js");
				CachedFiles.add("RD3/Objects/WebForm.js");
				CachedFiles.add("RD3/Objects/WebFrame.js");
				// masked input plugin
				CachedFiles.add("maskedinp.js");

				CachedFiles.add("calpopup.js");
			}
			else {
				// combined script => ?FN=RD3/full.js
				CachedFiles.add("?WCI=RD3&WCE=GZ&FN=RD3/full.js");
			}
		}
		
		
		
		// js2
		if (ParamsObj().UseRD4) {
			//RD4
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=RD4/full.js");
			// RTC dynamic code
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=JScript/full.js");
		}
		
		
		
		// welcome page, custom js and css files
		
		
		if (iWelcomeURL.length()>=0) {
			CachedFiles.add(iWelcomeURL);
		}
		
		// Fluid and non-fluid applications each have their own pair of custom css and js files.
		if (ParamsObj().UseFluid) {  
			CachedFiles.add("customf.css");
			CachedFiles.add("customf.js");
		}
		else {
			CachedFiles.add("custom.css");
			CachedFiles.add("custom3.js");
		}
		
		// Images, fonts and theme files are only listed for non-fluid applications.
		if (!ParamsObj().UseFluid) {
			// img

			if (IsMobile()) {
				if (IsIonic()) {
					CachedFiles.add("images/appiconm.png");

					// css
					CachedFiles.add("res/css/extra.css"); 
					CachedFiles.add("res/css/ionic.ios.min.css");
					CachedFiles.add("res/css/ionic.md.min.css");

					// fonts
					CachedFiles.add("res/fonts/ionicons.ttf");
					CachedFiles.add("res/fonts/ionicons.woff");
					CachedFiles.add("res/fonts/ionicons.woff2");
					CachedFiles.add("res/fonts/roboto-bold.ttf");
					CachedFiles.add("res/fonts/roboto-bold.woff");
					CachedFiles.add("res/fonts/roboto-light.ttf");
					CachedFiles.add("res/fonts/roboto-light.woff");
					CachedFiles.add("res/fonts/roboto-medium.ttf");
					CachedFiles.add("res/fonts/roboto-medium.woff");
					CachedFiles.add("res/fonts/roboto-regular.ttf");
					CachedFiles.add("res/fonts/roboto-regular.woff");
				}
				else {
					CachedFiles.add("images/detail.png");
					CachedFiles.add("images/detailw.png");
					CachedFiles.add("images/soter.gif");
					CachedFiles.add("images/sotwa.gif");
					CachedFiles.add("images/appiconm.png");
					CachedFiles.add("images/chk0.png");
					CachedFiles.add("images/chk1.png");
					CachedFiles.add("images/tabsel.png");
					CachedFiles.add("images/tabunsel.png");
					CachedFiles.add("images/ajload.gif");
					CachedFiles.add("images/lock.png");
					CachedFiles.add("images/cancel.png");
					CachedFiles.add("images/refresh.png");
					CachedFiles.add("images/delete.png");
					CachedFiles.add("images/new.png");
					CachedFiles.add("images/update.png");
					CachedFiles.add("images/mulsel.png");
					CachedFiles.add("images/info_24.png");
					CachedFiles.add("images/warn_24.png");
					CachedFiles.add("images/stop_24.png");
					CachedFiles.add("images/sortno.png");
					CachedFiles.add("images/sortdn.png");
					CachedFiles.add("images/sortup.png");
					// css
					CachedFiles.add("chrome.css");
					CachedFiles.add("safari.css");
					CachedFiles.add("iphone.css");
					CachedFiles.add("android.css");
					CachedFiles.add("ie10.css");
					CachedFiles.add("kitkat.css");
					// The theme is matched case-insensitively. Any theme other than these three
					// adds no theme images.
					if (ParamsObj().Theme.compareToIgnoreCase("mobile") == 0) {
						//theme
						CachedFiles.add("images/noform.png");
						CachedFiles.add("images/notback.jpg");
						CachedFiles.add("images/ss1.jpg");
						CachedFiles.add("images/ss2.jpg");
						CachedFiles.add("images/ss3.jpg");
						CachedFiles.add("images/ss4.jpg");
						CachedFiles.add("images/ss5.jpg");
						CachedFiles.add("images/ss6.jpg");
						CachedFiles.add("images/ss7.jpg");
					} 
					else if ( ParamsObj().Theme.compareToIgnoreCase("mobile7") == 0) {
						//theme
						CachedFiles.add("images/appiconie.png");

						CachedFiles.add("images/tabsel-i.png");
						CachedFiles.add("images/tabunsel-i.png");
						CachedFiles.add("images/lock-i.png");
						CachedFiles.add("images/cancel-i.png");
						CachedFiles.add("images/refresh-i.png");
						CachedFiles.add("images/delete-i.png");
						CachedFiles.add("images/new-i.png");
						CachedFiles.add("images/update-i.png");
						CachedFiles.add("images/mulsel-i.png");
					} 
					else if (ParamsObj().Theme.compareToIgnoreCase("quadro") == 0) {
						//theme
						CachedFiles.add("images/appicons.png");
						CachedFiles.add("images/backbtn.png");
					}
				}
			}
			else {
				// Desktop applications list either the bootstrap resources or the classic image
				// set, never both.
				if (IsBootstrap()) {
					//images
					CachedFiles.add("qhelp1.gif");
					CachedFiles.add("qhelp2.gif");
					CachedFiles.add("qhelp3.jpg");
					// css
					CachedFiles.add("res/css/bootstrap-datetimepicker.min.css");
					CachedFiles.add("res/css/bootstrap-theme.min.css");
					CachedFiles.add("res/css/bootstrap.min.css");
					CachedFiles.add("res/css/font-awesome.min.css");

					//js
					CachedFiles.add("res/js/jquery.min.js");
					CachedFiles.add("res/js/bootstrap.min.js");
					CachedFiles.add("res/js/ie10-viewport-bug-workaround.js");
					CachedFiles.add("res/js/moment-with-locales.min.js");
					CachedFiles.add("res/js/bootstrap-datetimepicker.min.js");
				}
				else {
					CachedFiles.add("images/warn2.gif");
					CachedFiles.add("images/inde.gif");
					CachedFiles.add("images/applhdr.gif");
					CachedFiles.add("images/cmdslev1bg.gif");
					CachedFiles.add("images/cmdslev1bg_hl.gif");

					CachedFiles.add("images/flitembg.gif");
					CachedFiles.add("images/flselitembg.gif");
					CachedFiles.add("images/captionbg.gif");
					CachedFiles.add("images/msgbg.gif");
					CachedFiles.add("images/frmcaptionbg.gif");
					// scroll images
					CachedFiles.add("images/scrdx.gif");
					CachedFiles.add("images/scrsx.gif");

					CachedFiles.add("images/btnhover.gif");
					CachedFiles.add("images/btn.gif");
					CachedFiles.add("images/btn_sm.gif");
					CachedFiles.add("images/btnhover_sm.gif");
					CachedFiles.add("images/btndown_sm.gif");
					CachedFiles.add("images/btndown.gif");
					CachedFiles.add("images/btn_bk.gif");
					CachedFiles.add("images/pancapbg.gif");
					CachedFiles.add("images/soter.gif");
					CachedFiles.add("images/sotwa.gif");
					CachedFiles.add("images/prgbarbg.gif");
					CachedFiles.add("images/wbottom.gif");
					CachedFiles.add("images/wright.gif");
					CachedFiles.add("images/prgbarfx.gif");
					CachedFiles.add("images/tabbg.gif");
					CachedFiles.add("images/wleft.gif");
					CachedFiles.add("images/wtop.gif");
					CachedFiles.add("images/wbl.gif");
					CachedFiles.add("images/wbr.gif");
					CachedFiles.add("images/wtl.gif");
					CachedFiles.add("images/wtr.gif");
					CachedFiles.add("images/clall-bg.gif");
					CachedFiles.add("images/scrdn.gif");
					CachedFiles.add("images/scrup.gif");

					CachedFiles.add("images/captionbg17.gif");
					CachedFiles.add("images/captionmodbg.gif");
					CachedFiles.add("images/noflrd3.gif");
					CachedFiles.add("images/dlgbgl.gif");
					CachedFiles.add("images/blob.gif");
					CachedFiles.add("images/t.gif");
					CachedFiles.add("images/selflrd3.gif");
					CachedFiles.add("images/find_sm.gif");
					CachedFiles.add("images/cancel_sm.gif");
					CachedFiles.add("images/lock_sm.gif");
					CachedFiles.add("images/update_sm.gif");
					CachedFiles.add("images/myes_sm.gif");
					CachedFiles.add("images/unlk_sm.gif");
					CachedFiles.add("images/tooltip_error.gif");
					CachedFiles.add("images/tooltip_info.gif");
					CachedFiles.add("images/tooltip_warning.gif");
					CachedFiles.add("images/rs.gif");
					CachedFiles.add("images/ppl.gif");
					CachedFiles.add("images/upload.gif");
					CachedFiles.add("images/delete_sm.gif");
					CachedFiles.add("images/top_sm.gif");
					CachedFiles.add("images/prev_sm.gif");
					CachedFiles.add("images/next_sm.gif");
					CachedFiles.add("images/bottom_sm.gif");
					CachedFiles.add("images/search_sm.gif");
					CachedFiles.add("images/new_sm.gif");
					CachedFiles.add("images/dupl_sm.gif");


					// calendar images
					CachedFiles.add("calimages/prev.gif");
					CachedFiles.add("calimages/next.gif");
					CachedFiles.add("calimages/blank.gif");
					CachedFiles.add("calimages/seldt.gif");
					CachedFiles.add("calimages/close.gif");
					CachedFiles.add("calimages/background.gif");
					CachedFiles.add("calimages/up.gif");
					CachedFiles.add("calimages/down.gif");
					CachedFiles.add("calpopup.htm");
					CachedFiles.add("qhelp1.gif");
					CachedFiles.add("qhelp2.gif");
					CachedFiles.add("qhelp3.jpg");
					CachedFiles.add("calpopupip.htm");
					// upload
					CachedFiles.add("swfupload/swfupload.js");

					//sound files
					CachedFiles.add("soundman/soundmanager2-nodebug-jsmin.js");

					CachedFiles.add("images/appicon.png");  // image for the app icon
					CachedFiles.add("images/startup.png");
					CachedFiles.add("iphone.css"); 
				}
			}
		}



		// RTC symbol definitions
		CachedFiles.add("?WCI=RD3&WCE=GZ&FN=rtcconst.ini");

		// voice configuration and translation files
		if (ParamsObj().EnableVoice) {
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=prjVoice.xml");
			// The language is lowercased, so "EN" gives "voice_en.xml". CreateServiceWorker looks
			// for this file under WEB-INF.
			CachedFiles.add("?WCI=RD3&WCE=GZ&FN=voice_" + GetAppLanguage().toLowerCase() + ".xml");
		}

		// Font and custom entries are appended last, after every built-in entry.
		AddFontsFileList(CachedFiles);

		AddCustomToManifest(CachedFiles);
		return CachedFiles;
	}
	
	
	/**
	 * Writes RealPath/serviceWorker.json as a JSON array with one {"url", "lastModified"} object
	 * per manifest entry. Absolute http(s) URLs get no object because there is no local file to
	 * take a date from.
	 */
	public void CreateServiceWorker() {
		ArrayList CachedFiles;
		String FileName;
		FileOutputStream fos;
		PrintStream Ret;
		File f;
		int p;
		String s;
		String fname;
		DateFormat df;
		String DateStr;

		CachedFiles = GetManifestFileList();
		FileName = RealPath + File.separator + "serviceWorker.json";

		try {
			// The stream is opened in append mode, so anything already in the file stays and the
			// new array is written after it.
			fos = new FileOutputStream(FileName, true);
			// Autoflush plus UTF-8. An unsupported encoding throws here and is caught below like
			// any other failure.
			Ret = new PrintStream(fos, true, "UTF-8");
			Ret.println("[");
			for (int i=0;i<CachedFiles.size();i++) {
				s = (String)CachedFiles.get(i);

				fname = s;

				// absolute urls are not listed
				if (fname.startsWith("http://") || fname.startsWith("https://")) {
				}
				else {
					// For a query entry such as "?WCI=RD3&WCE=GZ&FN=RD3/full.js", p points at
					// "FN=" and fname becomes "RD3/full.js", the path of the file on disk. Plain
					// paths have no "FN=", so p is -1 and they are used as they are. p>0 means an
					// entry that starts with "FN=" is also left as it is.
					p = fname.indexOf("FN=");
					if (p>0) {
						fname = fname.substring(p+3);
						// Voice files are read from under WEB-INF, so their modification time has
						// to be taken from there.
						if (fname.startsWith("voice_") || fname.equals("prjVoice.xml")) {
							fname = "WEB-INF/"+fname;
						}
					}

					// If the file is missing, File.lastModified returns 0 and the entry is dated
					// at the epoch instead of failing.
					f = new File(RealPath + "/" + fname);

					// Formats the date as an HTTP-style day, date, time and zone string forced to
					// GMT. Day and month names come from the JVM default locale.
					df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z");
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					DateStr = df.format(new Date(f.lastModified()));

					// The url written is the original entry s, not the stripped fname, so the
					// client caches the same URL it will later request.
					Ret.print("  {\"url\": \"" + s + "\", \"lastModified\": \"" + DateStr + "\"}");
					// A comma follows every entry except the one at the last index of CachedFiles.
					Ret.println( (i==CachedFiles.size()-1) ? "" : ",");
				}
			}
			Ret.print("]");

			fos.close();

		}
		catch (Exception e) {
			// Any failure, such as an unwritable path, is only recorded on DTTObj. The method then
			// returns, and the file can be left partly written.
			DTTObj.AddException("", "MainFrm.IWRD3_UserEvent", "Error while creating serviceWorker.js", e);
		}		
	}
	
		
	/**
	 * Enabling offline mode sets both flags together and clears the welcome URL.
	 */
	public void EnableOffline() {
		RD3EnableOWA  = true;
		RD3CanOWA     = true;
		set_WelcomeUrl("");
	}
}
