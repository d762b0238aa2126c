package com.melretor.is;

import com.melretor.Base64;
import com.melretor.DTTEngine;
import com.melretor.IWebEntryPoint;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.LinkedList;

/**
 * Per-session entry point. The request and response are transient, so they are not kept when the
 * session is serialized.
 */
public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint
{
	public transient HttpServletRequest Request;
	public transient HttpServletResponse Response;
	public RTCEngine RTCObj;
	public String RealPath="";
	public int iAccentColor=0xC28100;	//default accent color
	public int MenuType=1;
	public int BrowserClass=0;
	public int IEVer=0;
	public DTTEngine DTTObj=new DTTEngine();
	public boolean RD3UseManifest=false;
	/**
	 * Image paths relative to RealPath. A leading '-' marks an image to be loaded in the
	 * background.
	 */
	public LinkedList PrelImgs=new LinkedList();		//images to be preloaded 
	
	//Renders the images to be preloaded (names starting with '-' are loaded in the background)
	//If flDesktop is true streams the desktop file with the background images, then renders the other images inline or through an iframe (old IE)
	//If flDesktop is false renders the other images as data urls, or as an MHTML document for old IE
	public void RenderAllImages(boolean flDesktop)
	{
		try
		{
			//read all images to be preloaded
			LinkedList Images=new LinkedList();
			// Work on a copy so the fixed lists added below never end up in PrelImgs.
			Images.addAll(PrelImgs);
			if(IsMobile())		//Mobile
			{
				// Ionic loads only its app icon beyond PrelImgs.
				if(IsIonic())
					Images.add("-images/appiconm.png");		//load the app icon on mobile
				else
				{
					Images.add("-images/detail.png");
					Images.add("-images/detailw.png");
					Images.add("-images/soter.gif");
					Images.add("-images/sotwa.gif");
					Images.add("-images/ajload.gif");
					Images.add("images/cancel.png");
					Images.add("images/delete.png");
					Images.add("images/lock.png");
					Images.add("images/mno.png");
					Images.add("images/myes.png");
					Images.add("images/new.png");
					Images.add("images/refresh.png");
					Images.add("images/search.png");
					Images.add("images/sortdn.png");
					Images.add("images/sortno.png");
					Images.add("images/sortup.png");
					Images.add("images/update.png");
					Images.add("-images/appiconm.png");
					Images.add("images/attach.png");
					Images.add("images/blob.gif");
					Images.add("-images/chk0.png");
					Images.add("-images/chk1.png");
					Images.add("images/info_16.png");
					Images.add("images/info_24.png");
					Images.add("images/mulsel.png");
					if(ParamsObj().Theme.compareToIgnoreCase("mobile")==0)
					{
						Images.add("-images/noform.png");
						Images.add("-images/notback.jpg");
					}
					Images.add("images/stop_16.png");
					Images.add("images/stop_24.png");
					Images.add("-images/tabsel.png");
					Images.add("-images/tabunsel.png");
					Images.add("images/warn_16.png");
					Images.add("images/warn_24.png");		
					if(ParamsObj().Theme.compareToIgnoreCase("mobile7")==0)
					{
						Images.add("images/cancel-i.png");
						Images.add("images/delete-i.png");
						Images.add("images/lock-i.png");
						Images.add("images/mno-i.png");
						Images.add("images/myes-i.png");
						Images.add("images/new-i.png");
						Images.add("images/refresh-i.png");
						Images.add("images/update-i.png");
						Images.add("images/attach-i.png");
						Images.add("images/mulsel-i.png");
						Images.add("-images/tabsel-i.png");
						Images.add("-images/tabunsel-i.png");
						Images.add("images/appiconie.png");		//load the app icon of the mobile7 theme
					}
					else if(ParamsObj().Theme.compareToIgnoreCase("quadro")==0)		//load extra images on mobile quadro
					{
						Images.add("-images/appicons.png");
						Images.add("-images/backbtn.png");
					}
				}
			}
			else		//Desktop or bootstrap
			{
				// Bootstrap adds nothing, so only PrelImgs are preloaded.
				if(!IsBootstrap())		//Not bootstrap
				{
					if(ParamsObj().Theme.compareToIgnoreCase("zen")!=0)		//not on zen theme
					{
						Images.add("-images/applhdr.gif");
						Images.add("-images/cmdslev1bg.gif");
						Images.add("-images/cmdslev1bg_hl.gif");
						Images.add("-images/flitembg.gif");
						Images.add("-images/flselitembg.gif");
						Images.add("-images/msgbg.gif");
						Images.add("-images/frmcaptionbg.gif");
						Images.add("-images/btnhover.gif");
						Images.add("-images/btnhover_sm.gif");
						Images.add("-images/btndown.gif");
						Images.add("-images/btndown_sm.gif");
						Images.add("-images/btn_bk.gif");
						Images.add("-images/pancapbg.gif");
						Images.add("-images/prgbarbg.gif");
						Images.add("-images/prgbarfx.gif");
						Images.add("-images/wbottom.gif");
						Images.add("-images/wright.gif");
						Images.add("-images/wleft.gif");
						Images.add("-images/wtop.gif");
						Images.add("-images/tabbg.gif");
						Images.add("-images/wbl.gif");
						Images.add("-images/wbr.gif");
						Images.add("-images/wtl.gif");
						Images.add("-images/wtr.gif");
						Images.add("-images/clall-bg.gif");
						Images.add("-images/noflrd3.gif");
						Images.add("-images/captionbg17.gif");
						Images.add("-images/captionmodbg.gif");
						Images.add("-images/dlgbgl.gif");
						Images.add("-images/selflrd3.gif");
					}
					Images.add("-images/captionbg.gif");		//these images are loaded on every theme
					Images.add("-images/scrdx.gif");		
					Images.add("-images/scrsx.gif");
					Images.add("-images/btn.gif");
					Images.add("-images/btn_sm.gif");
					Images.add("-images/soter.gif");
					Images.add("-images/sotwa.gif");
					Images.add("-images/scrdn.gif");
					Images.add("-images/scrup.gif");
					Images.add("-images/t.gif");
					Images.add("-images/blob.gif");
					Images.add("-images/find_sm.gif");
					Images.add("-images/cancel_sm.gif");
					Images.add("-images/lock_sm.gif");
					Images.add("-images/update_sm.gif");
					Images.add("-images/myes_sm.gif");
					Images.add("-images/unlk_sm.gif");
					Images.add("-images/tooltip_error.gif");
					Images.add("-images/tooltip_info.gif");
					Images.add("-images/tooltip_warning.gif");
					if(MenuType==4)
					{
						Images.add("-images/start.gif");
						Images.add("-images/tbfl.gif");
					}
					Images.add("images/empty.gif");
					Images.add("images/ajload.gif");
					Images.add("images/help.gif");
					Images.add("images/menusep.gif");
					Images.add("images/sfmenu.gif");
					Images.add("images/nofl.gif");
					Images.add("images/trfl.gif");
					Images.add("images/clall.gif");
					Images.add("images/sfcap.gif");
					Images.add("images/closef.gif");
					Images.add("images/hidemenu.gif");
					Images.add("images/showmenu.gif");
					Images.add("images/errpg.gif");
					Images.add("images/errbk.gif");
					Images.add("images/flitembg_hl.gif");
					Images.add("images/openedslev1.gif");
					Images.add("images/closedslev1.gif");
					Images.add("images/openedslev2.gif");
					Images.add("images/closedslev2.gif");
					Images.add("images/openedslev3.gif");
					Images.add("images/closedslev3.gif");
					Images.add("images/cmdmlev2.gif");
					Images.add("images/cmdmlev3.gif");
					Images.add("images/cmdmlev4.gif");
					Images.add("images/cmdmlev2end.gif");
					Images.add("images/cmdmlev3end.gif");
					Images.add("images/cmdmlev4end.gif");
					Images.add("images/dlg_warn.gif");
					Images.add("images/dlg_ask.gif");
					Images.add("images/dlg_input.gif");
					Images.add("images/opened.gif");
					Images.add("images/closed.gif");
					Images.add("images/phr.gif");
					Images.add("images/closex.gif");
					Images.add("images/mno.gif");
					Images.add("images/myes.gif");
					Images.add("images/refresh.gif");
					Images.add("images/refresh_sm.gif");
					Images.add("images/bottom.gif");
					Images.add("images/bottom_sm.gif");
					Images.add("images/top.gif");
					Images.add("images/top_sm.gif");
					Images.add("images/next.gif");
					Images.add("images/next_sm.gif");
					Images.add("images/prev.gif");
					Images.add("images/prev_sm.gif");
					Images.add("images/sortno.gif");
					Images.add("images/sortdn.gif");
					Images.add("images/sortup.gif");
					Images.add("images/cancel.gif");
					Images.add("images/cancel_sm.gif");
					Images.add("images/delete.gif");
					Images.add("images/delete_sm.gif");
					Images.add("images/delbl.gif");
					Images.add("images/dupl.gif");
					Images.add("images/dupl_sm.gif");
					Images.add("images/find.gif");
					Images.add("images/find_sm.gif");
					Images.add("images/find_sprite.gif");
					Images.add("images/list.gif");
					Images.add("images/list_sm.gif");
					Images.add("images/listf.gif");
					Images.add("images/listf_sm.gif");
					Images.add("images/new.gif");
					Images.add("images/new_sm.gif");
					Images.add("images/search.gif");
					Images.add("images/search_sm.gif");
					Images.add("images/update.gif");
					Images.add("images/update_sm.gif");
					Images.add("images/pgleft.gif");
					Images.add("images/pgright.gif");
					Images.add("images/upload.gif");
					Images.add("images/upload_sprite.gif");
					Images.add("images/zoom.gif");
					Images.add("images/tnf.gif");	
					Images.add("images/tpf.gif");
					Images.add("images/tmf.gif");
					Images.add("images/tml.gif");
					Images.add("images/tnl.gif");
					Images.add("images/tpl.gif");
					Images.add("images/tp.gif");
					Images.add("images/tn.gif");
					Images.add("images/tm.gif");
					Images.add("images/tmfl.gif");
					Images.add("images/nn.gif");
					Images.add("images/rs.gif");
					Images.add("images/rsm.gif");
					Images.add("images/rse.gif");
					Images.add("images/print.gif");
					Images.add("images/print_sm.gif");
					Images.add("images/csv.gif");
					Images.add("images/csv_sm.gif");
					Images.add("images/clip.gif");
					Images.add("images/clip_sm.gif");
					Images.add("images/error.gif");
					Images.add("images/expand.gif");
					Images.add("images/expand_sm.gif");
					Images.add("images/collapse.gif");
					Images.add("images/collapse_sm.gif");
					Images.add("images/unlk.gif");
					Images.add("images/unlk_sm.gif");
					Images.add("images/lock.gif");
					Images.add("images/lock_sm.gif");
					Images.add("images/qbef.gif");
					Images.add("images/mstop.gif");
					Images.add("images/mstop_sm.gif");
					Images.add("images/mwarn.gif");
					Images.add("images/mwarn_sm.gif");
					Images.add("images/minfo.gif");
					Images.add("images/minfo_sm.gif");
					Images.add("images/bug.gif");
					Images.add("images/dtthelp.gif");
					Images.add("images/prgbar.gif");
					Images.add("images/prgbar1.gif");
					Images.add("images/prgbar2.gif");
					Images.add("images/aeco.gif");
					Images.add("images/adco.gif");
					Images.add("images/aelo.gif");
					Images.add("images/adlo.gif");
					Images.add("images/aeda.gif");
					Images.add("images/adda.gif");
					Images.add("images/inde.gif");
					Images.add("images/pansel.gif");
					Images.add("images/pansel0.gif");
					Images.add("images/pansel1.gif");
					Images.add("images/ppl.gif");
					Images.add("images/ppr.gif");
					Images.add("images/fmax.gif");
					Images.add("images/fmin.gif");
					Images.add("images/fnor.gif");
					Images.add("images/sep.gif");
					Images.add("images/trnload.gif");
					Images.add("images/tsubmit.gif");
					Images.add("images/grxp.gif");
					Images.add("images/grcl.gif");
					Images.add("images/grpdis.gif");
					Images.add("images/grpdis_sm.gif");
					Images.add("images/grpen.gif");
					Images.add("images/grpen_sm.gif");
				}
			}
			// The IE7 path is taken for browser class 0 or 1 with IEVer below 800, e.g. IEVer 700
			// qualifies and 800 does not.
			boolean IsIE7=((BrowserClass==0||BrowserClass==1)&&IEVer<800);		//IE below version 8
			if(flDesktop)		//DESKTOP FILE
			{
				StreamFile(RealPath+"/Desktop_sm.htm");		//get the file
				// The div is placed off-screen and hidden, so the browser fetches the images
				// without showing them.
				WriteStr("  <div id=\"BckImgList\" style=\"position:absolute;top:9999px;visibility:hidden\">\n");
				for(int i=0; i<Images.size(); i++)		//for every image filename
				{
					String FN=(String)Images.get(i);
				    if(FN.length()==0) continue;		//skip empty names
					if(FN.charAt(0)=='-')		//background images only, written without the leading '-'
						WriteStr("    <img src=\""+FN.substring(1)+"\">\n");
				}
				WriteStr("  </div>\n");
	            if(IsIE7)
	            {
	            	// Old IE fetches the non-background images through a separate iframe request,
	            	// not inline.
	            	WriteStr("  <iframe id=\"ImgFrm\" src=\"?WCI=RD3&WCE=IMG\" style=\"position:absolute;top:9999px;visibility:hidden\">\n");
					WriteStr("    <p>Your browser does not support iframes.</p>\n");
					WriteStr("  </iframe>\n");
					WriteStr("  </body>\n");
					WriteStr("</html>");
	            }
	            else RenderAllImages(false);		//preload all the others
				Response.setHeader("Cache-Control","no-cache");
				return;
			}

			//IMAGE PRELOAD
            if(IsIE7)
            {
            	// Old IE may cache this page for 15000 ms, i.e. 15 seconds.
            	Response.setHeader("Cache-Control","public");		//let old IE cache the page
				Response.setDateHeader("Expires",System.currentTimeMillis()+15000);
            }
			String BaseAddress=Request.getScheme()+"://"+Request.getServerName()+":"+Request.getServerPort();
			String RawUrl=Request.getRequestURI();
			// ApplicationPath is the request URI with the servlet path cut off its end, e.g.
			// "/app/rd" with servlet path "/rd" gives "/app". It works by length only, so the
			// servlet path must be the URI's suffix.
			String ApplicationPath=RawUrl.substring(0,RawUrl.length()-Request.getServletPath().length());
			StringBuffer sDesk=new StringBuffer();
			if(IsIE7)
			{
				sDesk.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n");
				sDesk.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
				sDesk.append("<body>\n");
			}
			sDesk.append("  <div id=\"ImgList\" style=\"position:absolute;top:9999px;visibility:hidden\">\n");
			for(int i=0; i<Images.size(); i++)		//for every file
			{
				String FN=(String)Images.get(i);
				if(FN.length()==0) continue;		//skip empty names
				// Background images were already listed by the desktop file, so only the others
				// are inlined here.
				if(FN.charAt(0)!='-')		//only images not loaded in the background
				{
					String FileName = RealPath+"/"+FN;
					// Images whose file is missing are skipped without notice.
					if(!new File(FileName).exists()) continue;		//no file
					if(IsIE7)
						sDesk.append("<img id=\""+FN+"\" src=\"" + BaseAddress + ApplicationPath + "/" + URLEncoder.encode(FN).replaceAll("%2F","/") + "\">\n");		//mhtml use url links
					else
					{
						sDesk.append("    <img id=\""+FN+"\" src=\"data:image/gif;base64,");
						FileInputStream in = new FileInputStream(FileName);	// Read image file
						BufferedInputStream bs=new BufferedInputStream(in);
						byte[]data=new byte[bs.available()];
						bs.read(data, 0, data.length);
						in.close();
						sDesk.append(new String(Base64.encode(data)));
						sDesk.append("\">\n");
					}
				}
			}
			sDesk.append("  </div>\n");
			sDesk.append("  </body>\n</html>");
			StringBuffer resp=new StringBuffer();
			// Over https, old IE gets the plain HTML with url links, not the MHTML wrapper.
			if(IsIE7&&!Request.getScheme().equals("https"))		//only send an MHTML file if we are not in https
			{
				Response.setContentType("message/rfc822");
				resp.append("From: <Saved by Sample Vendor>\n");
				resp.append("Subject: Desktop\n");
				resp.append("Date: Tue, 01 Mar 2009 12:00:00 +0100\n");
				resp.append("MIME-Version: 1.0\n");
				resp.append("Content-Type: multipart/related;\n");
				resp.append("  type=\"text/html\";\n");
				// Every part below must start with "--" followed by this boundary, and the last
				// line adds a trailing "--". The boundary text must match in all of them.
				resp.append("  boundary=\"----=_NextPart_000_0000_01C9A727.206DA6F0\"\n\n");
				resp.append("This is a multi-part message in MIME format.\n\n");
				resp.append("------=_NextPart_000_0000_01C9A727.206DA6F0\n");
				resp.append("Content-Type: text/html;\n");
				resp.append("  charset=\"utf-8\"\n");
				resp.append("Content-Transfer-Encoding: base64\n");
				resp.append("Content-Location: "+BaseAddress+RawUrl+"\n\n");
				resp.append(new String(Base64.encode(sDesk.toString().getBytes())));
				resp.append("\n\n");
				for(int i=0; i<Images.size(); i++)		//for every image
				{
					String FN=(String)Images.get(i);
					if(FN.length()==0) continue;		//skip empty names
					// These parts cover the same images as the HTML part: non-background and
					// present on disk.
					if(FN.charAt(0)=='-')	continue; 	//skip images loaded in the background
					if(!new File(RealPath+"/"+FN).exists()) continue;		//no file
	                resp.append( "------=_NextPart_000_0000_01C9A727.206DA6F0\n");
	                resp.append( "Content-Type: image/gif\n");
	                resp.append( "Content-Transfer-Encoding: base64\n");
	                resp.append( "Content-Location: "+BaseAddress+ApplicationPath+"/"+URLEncoder.encode(FN)+"\n\n");
					FileInputStream in = new FileInputStream(RealPath+"/"+FN);	// Read image file
					BufferedInputStream bs=new BufferedInputStream(in);
					byte[]data=new byte[bs.available()];
					bs.read(data, 0, data.length);
					in.close();
					resp.append(new String(Base64.encode(data)));
					resp.append("\n\n");
				}
	            resp.append("------=_NextPart_000_0000_01C9A727.206DA6F0--\n");
			}
			else resp.append(sDesk.toString());
			//Check if the file is not changed
			byte[]buffer3=resp.toString().getBytes();
			// The ETag covers the whole generated body, so any change to the image list or file
			// contents yields a new tag.
			String et=CalculateETag(buffer3);
			// Last-Modified always comes from Desktop_sm.htm, even when only images are rendered.
			Response.setDateHeader("Last-Modified", new File(RealPath+"/Desktop_sm.htm").lastModified());
			String oldEtag=Request.getHeader("If-None-Match");
			// The match ignores case. On a match only 304 is sent, with no ETag header and no
			// body.
			if(oldEtag!=null&&et.compareToIgnoreCase(oldEtag)==0)
				Response.setStatus(304);		//send not changed
			else		//send full
			{
				Response.setHeader("ETag", et);
				WriteStr(new String(buffer3));
			}
		}
		catch (Exception e)
		{
			// Exceptions, including those rethrown by StreamFile, are logged and not propagated,
			// so the response may be incomplete.
			DTTObj.AddException("","MainFrm.RenderAllImages","Exception while rendering all images",e);
		}
	}

	public void AddToPreload(String ImgPath, boolean ForBackGround)
	{
		// Without a Request, e.g. after the session is restored, no size check is done and
		// ForBackGround is kept as passed.
		if(!ForBackGround&&Request!=null)
			try
			{
				int brw=BrowserInfo();
				int brw_ver=BrowserInfo(true);
				// Precedence reads as (IE and version 8) or any browser class above 1. IE below 8
				// never has images moved to the background here.
				if(brw==1&&brw_ver==8||brw>1)		//on IE8 and other browsers if the file size > 24k load it in background
				{
					// A missing file has length 0, so it stays in the foreground.
					int fsize=(int)(new File(RealPath+File.separator+ImgPath).length());
					// 24*1024 = 24576 bytes. The logged size is whole KB rounded down, e.g. 30000
					// bytes is logged as 29.
					if(fsize>24*1024)
					{
						ForBackGround=true;
						DTTObj.AddMsg(2,"",119,"MainFrm.AddToPreload","Image "+ImgPath+" has been added ForBackground because its size ("+fsize/1024+" KB) exceedes 24KB");
					}
				}
			}
			catch(Exception ex){}		//errors are ignored
		// Background entries are stored with a leading '-', which RenderAllImages strips when
		// writing the src.
		PrelImgs.add((ForBackGround?"-":"")+ImgPath);		//concats '-' if to be loaded in the background
	}


	//Streams a file replacing its ## markers
	public void StreamFile(String FileName) throws RuntimeException
	{
		try
		{
			BufferedReader sr=new BufferedReader(new FileReader(FileName));
			String line;
			while((line=sr.readLine())!=null)		//read a file line by line
			{
				int p;
				if((p=line.indexOf("##"))!=-1)		//if there is a ## marker
				{
					// Only the first marker on a line is examined. StrReplace then replaces every
					// copy of that marker on the line, but other markers on that line stay.
					String mname = line.substring(p,line.indexOf("##",p+2)+2);
					//Replace variables, but only useful ones
					switch(mname)
					{
						case "##SERVICEWORKER##":
						{
							line=StrReplace(line,mname,RD3UseManifest?"true":"false");
							break;
						}
						case "##INITAPP##":
						{
							if(ParamsObj().UseFluid)
								line=StrReplace(line,mname,"Client.initFluid("+(ParamsObj().UseRD4?"true":"false")+")"); 
							else
								line=StrReplace(line,mname,"InitRD"+(ParamsObj().UseRD4?"4":"3")+"()"); 
							break;
						}
						case "##LOADCOMP##":
						{
							line=StrReplace(line,mname,RTCObj.GetConst("A969B933-E562-4106-A2FC-7ACF0F5ACC73","Caricamento componenti..."));
							break;
						}
						case "##STARTAPP##":
						{
							line=StrReplace(line,mname,RTCObj.GetConst("AC242281-5AD7-429b-8ABD-09066BF18073","Avvio applicazione..."));
							break;
						}
						case "##APPLANGUAGE##":
						{
							line=StrReplace(line,mname,GetAppLanguage());
							break;
						}
						case "##ACCENTCOLOR##":
						{
							// The low byte is red and the high byte is blue. The default 0xC28100
							// gives "rgb(0, 129, 194)".
							String acc="rgb("+(iAccentColor&0xff)+", "+((iAccentColor&0xff00)>>8)+", "+((iAccentColor&0xff0000)>>16)+")";
							line=StrReplace(line,mname,acc);
							break;
						}
						case "##IONDARKMODE##":
						{
							line=StrReplace(line,mname,ParamsObj().IonicDarkMode);
							break;
						}
						case "##EMULATEIE##":
						{
							// IE below 10, or any browser when RD3 is off, gets IE7 emulation.
							if((BrowserInfo(false)==1&&BrowserInfo(true)<10)||!ParamsObj().UseRD3)		//emulate IE7 for IE < 10 and when not using RD3
								line=StrReplace(line,mname,"<meta http-equiv='X-UA-Compatible' content='IE=EmulateIE7' />");
							else
								line="<meta http-equiv='X-UA-Compatible' content='IE=Edge,chrome=1' />";		//use latest mode
							break;
						}
					}
				}
				WriteStr(line);
				// Every line, including the last one, ends with the platform line separator.
				WriteStr(System.getProperty("line.separator"));
			}
			sr.close();
		}		
		catch(Exception e)
		{
			// Any read or marker failure reaches the caller as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	//String replace helper function
	private static String StrReplace(String strin,String strsearch,String strreplace)
	{
		StringBuffer result=new StringBuffer(strin);
		int pos=0;
		while(true)
		{
			// strsearch must not be empty. Each pass resumes after the inserted text, so a
			// replacement that contains the search string is not scanned again.
			pos=result.indexOf(strsearch,pos);
			if(pos<0) break;
			result.delete(pos,pos+strsearch.length());
			result.insert(pos,strreplace);
			pos+=strreplace.length();
		}
		return result.toString();
	}
}
