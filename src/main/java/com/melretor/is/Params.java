/*
 * Keeps the application's run-time settings as public fields with their start values, in four
 * groups: protocol and rendering, values and masks, the desktop's look, and panels. There are no
 * methods and no checks, so code that reads or writes a setting uses the field directly, and any
 * value an int or string can hold is accepted.
 */
package com.melretor.is;

import java.io.Serializable;

/**
 * Application parameters of the web entry point (ParamsObj). The application sets them at start
 * and RTCEngine may change them from the run-time configuration.
 */
public class Params implements Serializable
{
	// Protocol and rendering
	public boolean UseRD = true;
	public boolean UseRD3 = true;
	public boolean UseRD4 = false;
	public boolean UseFluid = false;
	public boolean ShowRD = false;
	public boolean UseIDTag = false;
	public boolean TruePopup = false;
	public boolean UseZones = false;
	public int HtmlConstraints = 0;
	public String IWCacheControl = "";
	public int ICDebug = 0;
	public String Theme = "";
	public String IonicDarkMode = "AUTO";
	public int LoadingPolicy = 0;
	public int MAX_FORMS = 1000;
	public int MaxRequestSize = 4096;
	public int DemoMode = 0;

	// Values and masks
	public boolean UseDecimalDot = false;
	public boolean ConvertNullToValue = false;
	public boolean NativeBlob = false;
	/**
	 * The date mask gives day, then month, then a four-digit year, and the time mask gives hours
	 * and minutes; the float and currency masks start empty.
	 */
	public String DefaultDateMask = "dd/MM/yyyy";
	public String DefaultTimeMask = "hh:mm";
	public String DefaultFloatMask = "";
	public String DefaultCurrencyMask = "";
	public boolean UseClientMask = false;

	// Look of the desktop
	public boolean EnableGFX = true;
	public boolean EnableSound = true;
	public boolean EnableVoice = false;
	public boolean EnableRichTooltip = true;
	public boolean EnableFrameResize = false;
	public boolean UseCollapsableFrames = false;
	public boolean UseCollapsableGroups = false;
	public boolean ShowDisabledIcons = false;
	public boolean ShowDisabledFieldActivator = false;
	public boolean ShowFieldImageInValue = false;
	public boolean RightAlignedIcons = false;
	public boolean UseSmallIcon = false;
	public boolean CompletePanelBorders = false;
	/**
	 * BorderType and MAX_FORMS are the only ints in the class with a non-zero start value that is
	 * written as a number here.
	 */
	public int BorderType = 2;
	public int ToolbarPosition = 0;
	public int GlobalToolbarPosition = 0;
	public int ActImgWidth = 0;
	public String SmartLookupIcon = "";
	public String HelpFeatures = "";
	public boolean UseIDEditor = false;
	public boolean UseHTML5Upload = true;
	public boolean PullToRefresh = false;
	public boolean EnterChangeFocus = false;
	public boolean UseFK = true;
	public boolean UseDoubleClick = false;
	public boolean InfoMessages = true;
	public int TooltipErrorMode = 0;
	public boolean TooltipOnEachRow = false;

	// Panels
	public int AutoDynRows = 0;
	/**
	 * The start value comes from the Glb constant PAN_LIKESTARTS when each Params object is built,
	 * so it follows whatever that constant holds.
	 */
	public int PanelsLikeMode = Glb.PAN_LIKESTARTS;
	public boolean PanelsLikeSearch = false;
	public boolean QBETrueLessThan = false;
	public boolean PanelRefreshOnSort = false;
	public boolean PanelQBEEmpty = false;
	public boolean PanelConfirmDelete = true;
	public boolean PanelHighlightDelete = false;
	public boolean PanelIsLockable = false;
	public boolean PanelEnableInsertWhenLocked = false;
	public boolean PanelFixActiveRowWhenScrolled = false;
	/**
	 * -1 has every bit set in two's complement, so both masks start with all bits on; for example
	 * -1 & ~4 keeps every bit except the one of value 4.
	 */
	public int PanelCommandMask = -1;
	public int PanelExtendedCommandMask = -1;
	public boolean AllowMasterPanelNav = false;
	public boolean EnablePanelMultiSelection = true;
	public boolean ShowPanelMultiSelection = false;
	public boolean ActivePanelMultiSelection = false;
	public boolean SelectAllOnlyVisible = false;
	public boolean MultiSelectionComboBox = false;
	public boolean UseFastRowSelector = false;
	public int ChangeRowDelay = 0;
	public String AutoSaveType = "";
	/**
	 * The four error modes are kept apart for edit-time and final checks, on insert and on update,
	 * and all of them start at 0.
	 */
	public int EditInsErrorMode = 0;
	public int EditUpdErrorMode = 0;
	public int FinalInsErrorMode = 0;
	public int FinalUpdErrorMode = 0;
	public boolean LKEDOAllProperties = false;
}
