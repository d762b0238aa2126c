package com.melretor.is;

import com.melretor.DTTEngine;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLNode;
import jakarta.servlet.http.HttpSessionBindingListener;
import java.io.Serializable;

public class WebEntryPoint implements Serializable, HttpSessionBindingListener, IWebEntryPoint {

	public String iWelcomeURL = "";
	public String iLogoffURL = "";
	public DTTEngine DTTObj = new DTTEngine();
	IDVariant iCaption = new IDVariant();
	String iImage = "";
	// Theme colors, stored as 0xBBGGRR
	public int iAccentColor = 12747008;
	public int iSecondaryColor = 6609714;
	public int iDangerColor = 4013557;
	public int iLightColor = 16053492;
	public int iDarkColor = 2236962;
	public int iBrightColor = 2474495;
	public int iVibrantColor = 10040166;

	protected int iVisualFlags = 3839;

	IDVariant iAccelMotionThreshold = new IDVariant(999L);
	IDVariant iRotMotionThreshold = new IDVariant(999L);
	public boolean WidgetMode = false;

	public int MenuType = 1;
	private int iSideMenuWidth = 160;
	public String RD3EntryPoint = "";
	// Write an attribute to an RD3 node; with nodef set, default values are skipped
	private void SetRD3Property(int idx, XMLNode node, boolean nodef) {
		// An index with no case, such as 9, writes nothing.
		switch(idx) {
			case 0: node.SetAttribute("cap", iCaption.stringValue()); break;
			case 1: {
				int rfi = RefreshInterval().intValue();
				// -1 maps to 0 and 0 maps to 20. Any other value is multiplied by 1000, so 5
				// becomes 5000.
				switch(rfi) {
					case -1: rfi = 0; break;
					case 0: rfi = 20; break;
					default: rfi *= 1000; break;
				}
				node.SetAttribute("rfi", ""+rfi); break;
			}
			case 2: if (WidgetMode || !nodef) node.SetAttribute("wid", WidgetMode ? "1" : "0"); break;
			case 3: if (ActiveForm() != null || !nodef) node.SetAttribute("act", ActiveForm() != null ? ActiveForm().GetRD3Ident() : ""); break;
			case 4: if (ParamsObj().UseDecimalDot || !nodef) node.SetAttribute("dec", ParamsObj().UseDecimalDot ? "1" : "0"); break;
			case 5: node.SetAttribute("wel", iWelcomeURL); break;
			case 6: {
				int dbt = 0;
				if (DTTObj.Level > 0 && !DTTObj.TraceEnabled) dbt = 1;
				// Evaluated after the level check, so help mail (2) wins over level (1). Enabled
				// tracing leaves both at 0.
				if (DTTObj.HelpEnabled && !DTTObj.TraceEnabled && DTTObj.CanSendHelpMail(false)) dbt = 2;
				if (dbt != 0 || !nodef) node.SetAttribute("dbi", Integer.toString(dbt));
				break;
			}
			case 7: if (ActiveHelpFile().length() != 0 || !nodef) node.SetAttribute("hlp", ActiveHelpFile()); break;
			case 8: if (iImage.length() != 0 || !nodef) node.SetAttribute("img", iImage); break;
			case 10: node.SetAttribute("prg", ProgrBarFileName()); break;
			case 11: node.SetAttribute("ent", RD3EntryPoint); break;
			// Graphics and sound (line 66) are written with nodef only when disabled, since
			// enabled is the default.
			case 12: if (!ParamsObj().EnableGFX || !nodef) node.SetAttribute("ena", ParamsObj().EnableGFX ? "1" : "0"); break;
			case 13: node.SetAttribute("met", ""+MenuType); break;
			case 14: if (!ParamsObj().EnableSound || !nodef) node.SetAttribute("snd", ParamsObj().EnableSound ? "1" : "0"); break;
			// The flag is "1" when a logoff URL is set. With nodef only the "0" case is written,
			// so "1" is the default.
			case 15: if (iLogoffURL.equals("") || !nodef) node.SetAttribute("shl", iLogoffURL.equals("") ? "0" : "1"); break;
			case 16: node.SetAttribute("rlo", RefreshLocation().stringValue()); break;
			// 160 matches the initial width and counts as the default.
			case 17: if (iSideMenuWidth != 160 || !nodef) node.SetAttribute("smw", Integer.toString(iSideMenuWidth)); break;
			// Colors are stored as 0xBBGGRR, so the low byte is red. The default 0xC28100 is sent
			// as "rgb(0, 129, 194)", and only when it differs or nodef is false.
			case 18: if ((iAccentColor != 0xC28100) || !nodef) node.SetAttribute("acc", "rgb(" + (iAccentColor & 0xFF) + ", " + ((iAccentColor & 0xFF00) >> 8) + ", " + ((iAccentColor & 0xFF0000) >> 16) + ")"); break;
			case 19: node.SetAttribute("mth", iAccelMotionThreshold.stringValue() + "|" + iRotMotionThreshold.stringValue()); break;
			// 0xEFF equals the initial 3839, so an unchanged value is skipped with nodef.
			case 20: if (iVisualFlags != 0xEFF || !nodef) node.SetAttribute("vfl", Integer.toString(iVisualFlags)); break;
			case 21: if ((iSecondaryColor != 0x64DB32) || !nodef) node.SetAttribute("scl", "rgb(" + (iSecondaryColor & 0xFF) + ", " + ((iSecondaryColor & 0xFF00) >> 8) + ", " + ((iSecondaryColor & 0xFF0000) >> 16) + ")"); break;
			case 22: if ((iDangerColor != 0x3D3DF5) || !nodef) node.SetAttribute("dcl", "rgb(" + (iDangerColor & 0xFF) + ", " + ((iDangerColor & 0xFF00) >> 8) + ", " + ((iDangerColor & 0xFF0000) >> 16) + ")"); break;
			case 23: if ((iLightColor != 0xF4F4F4) || !nodef) node.SetAttribute("lcl", "rgb(" + (iLightColor & 0xFF) + ", " + ((iLightColor & 0xFF00) >> 8) + ", " + ((iLightColor & 0xFF0000) >> 16) + ")"); break;
			case 24: if ((iDarkColor != 0x222222) || !nodef) node.SetAttribute("dcd", "rgb(" + (iDarkColor & 0xFF) + ", " + ((iDarkColor & 0xFF00) >> 8) + ", " + ((iDarkColor & 0xFF0000) >> 16) + ")"); break;
			case 25: if ((iBrightColor != 0x25C1FF) || !nodef) node.SetAttribute("bcl", "rgb(" + (iBrightColor & 0xFF) + ", " + ((iBrightColor & 0xFF00) >> 8) + ", " + ((iBrightColor & 0xFF0000) >> 16) + ")"); break;
			case 26: if ((iVibrantColor != 0x993366) || !nodef) node.SetAttribute("vcl", "rgb(" + (iVibrantColor & 0xFF) + ", " + ((iVibrantColor & 0xFF00) >> 8) + ", " + ((iVibrantColor & 0xFF0000) >> 16) + ")"); break;
			// Language, the "par" flag and the server parameters are written only on a full write,
			// never with nodef.
			case 27: if (!nodef) {
				node.SetAttribute("lan", GetAppLanguage());
				node.SetAttribute("par", "1");
				RD3ServerParams(node);
			}
			break;
		}
	}

	public void ShowDesktop() {
	}
	public void OnBrowserMessage(IDVariant Message, XMLNode Node, IDVariant Skip) {
		DispatchToComp("OnBrowserMessage", new Object[] { Message, Node, Skip });
	}
	public void OnException(IDVariant Header, IDVariant Number, IDVariant Description, IDVariant Effects, IDVariant Actions, IDVariant Source, IDVariant Skip) {
		DispatchToComp("OnException", new Object[] { Header, Number, Description, Effects, Actions, Source, Skip });
	}
}
