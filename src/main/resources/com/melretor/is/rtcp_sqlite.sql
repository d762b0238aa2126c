-- Run-time configuration (RTC) tables for SQLite, read by com.melretor.is.RTCEngine when its DBClass
-- is 65536 (sqlite3 rtc.db < rtcp_sqlite.sql).
--
-- RTCP_<name>: what the engine applies. ConfigureMain reads Applications, VStyles, CmdSets,
-- ButtonBars, Commands, Indicators, Timers, Constants and ErrorMessages, ConfigureRoles reads Roles
-- and RoleItems, SelectForm (RTCData) the per-form tables from Forms to TreeItems. A row applies to a
-- session when RTC_User is the session's user (Roles.glbUserID) or 0 or NULL, RTC_Group is its group
-- or 0 or NULL, RTC_Language is its language or '.' or NULL, and RTC_Form is the guid asked for
-- (the application guid, or the form's guid); rows of any form are read when none is asked for.
-- Constants rows with a NULL RTC_Form always apply. Rows are read ordered by RTC_Parent, RTC_Sequence
-- (ErrorMessages unordered).
-- Give an object one row for each language (or one generic row with '.'), so that one row applies
-- to a session. Y/N columns hold 'Y' or 'N'.
--
-- RTC_<name> and RTCU_<name>: the labels that LoadRTCLabels, SaveRTCLabels, CountRTCLabels and
-- TotalRTCLabels work on: the base texts, and their translations (RTC_Language, group 0, user 0)
-- with the base texts they were made from in the _old columns.

-- the application (RTC_Guid and RTC_Form: the application guid)
CREATE TABLE RTCP_Applications (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_HelpFile TEXT,
  RTC_MenuType INTEGER
);

-- visual styles; an empty (NULL) column keeps the design-time value
CREATE TABLE RTCP_VStyles (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Control INTEGER,
  RTC_Offset1 INTEGER,
  RTC_Offset2 INTEGER,
  RTC_Cursor INTEGER,
  RTC_Mask TEXT,
  RTC_FontCar1 INTEGER,
  RTC_FontCar2 INTEGER,
  RTC_FontCar3 INTEGER,
  RTC_Password TEXT,
  RTC_ShowDescr TEXT,
  RTC_ShowImage TEXT,
  RTC_ShowValue TEXT,
  RTC_HyperLink TEXT,
  RTC_Align1 INTEGER,
  RTC_Align2 INTEGER,
  RTC_Align3 INTEGER,
  RTC_Border1 INTEGER,
  RTC_Border2 INTEGER,
  RTC_Border3 INTEGER,
  RTC_Border4 INTEGER,
  RTC_Border5 INTEGER,
  RTC_Border6 INTEGER,
  RTC_Font1 TEXT,
  RTC_Font2 TEXT,
  RTC_Font3 TEXT,
  RTC_Font4 TEXT,
  RTC_Font5 TEXT,
  RTC_Font6 TEXT,
  RTC_Color1 INTEGER,
  RTC_GradCol1 INTEGER,
  RTC_GradDir1 INTEGER,
  RTC_Opacity1 INTEGER,
  RTC_Color2 INTEGER,
  RTC_GradCol2 INTEGER,
  RTC_GradDir2 INTEGER,
  RTC_Opacity2 INTEGER,
  RTC_Color3 INTEGER,
  RTC_GradCol3 INTEGER,
  RTC_GradDir3 INTEGER,
  RTC_Opacity3 INTEGER,
  RTC_Color4 INTEGER,
  RTC_GradCol4 INTEGER,
  RTC_GradDir4 INTEGER,
  RTC_Opacity4 INTEGER,
  RTC_Color5 INTEGER,
  RTC_GradCol5 INTEGER,
  RTC_GradDir5 INTEGER,
  RTC_Opacity5 INTEGER,
  RTC_Color6 INTEGER,
  RTC_GradCol6 INTEGER,
  RTC_GradDir6 INTEGER,
  RTC_Opacity6 INTEGER,
  RTC_Color7 INTEGER,
  RTC_GradCol7 INTEGER,
  RTC_GradDir7 INTEGER,
  RTC_Opacity7 INTEGER,
  RTC_Color8 INTEGER,
  RTC_GradCol8 INTEGER,
  RTC_GradDir8 INTEGER,
  RTC_Opacity8 INTEGER,
  RTC_Color9 INTEGER,
  RTC_GradCol9 INTEGER,
  RTC_GradDir9 INTEGER,
  RTC_Opacity9 INTEGER,
  RTC_Color10 INTEGER,
  RTC_GradCol10 INTEGER,
  RTC_GradDir10 INTEGER,
  RTC_Opacity10 INTEGER,
  RTC_Color11 INTEGER,
  RTC_GradCol11 INTEGER,
  RTC_GradDir11 INTEGER,
  RTC_Opacity11 INTEGER,
  RTC_Color12 INTEGER,
  RTC_GradCol12 INTEGER,
  RTC_GradDir12 INTEGER,
  RTC_Opacity12 INTEGER,
  RTC_Color13 INTEGER,
  RTC_GradCol13 INTEGER,
  RTC_GradDir13 INTEGER,
  RTC_Opacity13 INTEGER,
  RTC_Color14 INTEGER,
  RTC_GradCol14 INTEGER,
  RTC_GradDir14 INTEGER,
  RTC_Opacity14 INTEGER,
  RTC_Color15 INTEGER,
  RTC_GradCol15 INTEGER,
  RTC_GradDir15 INTEGER,
  RTC_Opacity15 INTEGER,
  RTC_Color16 INTEGER,
  RTC_GradCol16 INTEGER,
  RTC_GradDir16 INTEGER,
  RTC_Opacity16 INTEGER,
  RTC_Color17 INTEGER,
  RTC_GradCol17 INTEGER,
  RTC_GradDir17 INTEGER,
  RTC_Opacity17 INTEGER,
  RTC_Color18 INTEGER,
  RTC_GradCol18 INTEGER,
  RTC_GradDir18 INTEGER,
  RTC_Opacity18 INTEGER,
  RTC_Color19 INTEGER,
  RTC_GradCol19 INTEGER,
  RTC_GradDir19 INTEGER,
  RTC_Opacity19 INTEGER,
  RTC_Color20 INTEGER,
  RTC_GradCol20 INTEGER,
  RTC_GradDir20 INTEGER,
  RTC_Opacity20 INTEGER,
  RTC_Color21 INTEGER,
  RTC_GradCol21 INTEGER,
  RTC_GradDir21 INTEGER,
  RTC_Opacity21 INTEGER,
  RTC_Color22 INTEGER,
  RTC_GradCol22 INTEGER,
  RTC_GradDir22 INTEGER,
  RTC_Opacity22 INTEGER,
  RTC_Color23 INTEGER,
  RTC_GradCol23 INTEGER,
  RTC_GradDir23 INTEGER,
  RTC_Opacity23 INTEGER,
  RTC_CBorCol1 INTEGER,
  RTC_CBorWidth1 INTEGER,
  RTC_CBorTyp1 INTEGER,
  RTC_CBorPad1 INTEGER,
  RTC_CBorCol2 INTEGER,
  RTC_CBorWidth2 INTEGER,
  RTC_CBorTyp2 INTEGER,
  RTC_CBorPad2 INTEGER,
  RTC_CBorCol3 INTEGER,
  RTC_CBorWidth3 INTEGER,
  RTC_CBorTyp3 INTEGER,
  RTC_CBorPad3 INTEGER,
  RTC_CBorCol4 INTEGER,
  RTC_CBorWidth4 INTEGER,
  RTC_CBorTyp4 INTEGER,
  RTC_CBorPad4 INTEGER
);

-- command sets (RTC_Form: the guid of the form that owns it, or the application guid)
CREATE TABLE RTCP_CmdSets (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_Visible TEXT,
  RTC_Enabled TEXT,
  RTC_Toolbar TEXT,
  RTC_Menubar TEXT,
  RTC_Toolnames TEXT,
  RTC_Expanded TEXT,
  RTC_Icon TEXT,
  RTC_Accel TEXT,
  RTC_CanDrag TEXT,
  RTC_CanDrop TEXT
);

-- commands; RTC_FKey with RTC_Fkshift/RTC_Fkctrl the function key
CREATE TABLE RTCP_Commands (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_Icon TEXT,
  RTC_ToolName TEXT,
  RTC_Visible TEXT,
  RTC_Enabled TEXT,
  RTC_ReqConf TEXT,
  RTC_Toolbar TEXT,
  RTC_Menubar TEXT,
  RTC_Checked TEXT,
  RTC_Hilight TEXT,
  RTC_Accel TEXT,
  RTC_Fkshift TEXT,
  RTC_Fkctrl TEXT,
  RTC_FKey INTEGER,
  RTC_CmdCode TEXT
);

-- status bar indicators
CREATE TABLE RTCP_Indicators (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_Icon TEXT,
  RTC_Visible TEXT,
  RTC_Enabled TEXT,
  RTC_Style INTEGER,
  RTC_Width INTEGER,
  RTC_WType INTEGER,
  RTC_Alignment INTEGER
);

-- timers; RTC_UM 1 ms, 2 s, 3 min, 4 h, 5 days
CREATE TABLE RTCP_Timers (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_UM INTEGER,
  RTC_Interval INTEGER,
  RTC_Ticks INTEGER,
  RTC_Enabled TEXT,
  RTC_Permanent TEXT
);

-- constants and value list items (RTC_Parent: the value list guid; the application guid for the application parameters, named by RTC_Name); RTC_Form NULL or the application guid
CREATE TABLE RTCP_Constants (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_Value TEXT,
  RTC_DataType INTEGER,
  RTC_IsNull TEXT,
  RTC_Icon TEXT,
  RTC_VStyle TEXT
);

-- error message texts (RTC_Form: the application guid)
CREATE TABLE RTCP_ErrorMessages (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Header TEXT,
  RTC_Description TEXT,
  RTC_Effect TEXT,
  RTC_Actions TEXT
);

-- roles (RTC_Form: the application guid)
CREATE TABLE RTCP_Roles (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

-- role items: RTC_Parent the role guid, RTC_Guid the command, command set or indicator
CREATE TABLE RTCP_RoleItems (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Visible TEXT,
  RTC_Enabled TEXT
);

CREATE TABLE RTCP_Forms (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_Panels (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_PanelFields (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_ListHeader TEXT,
  RTC_FormHeader TEXT
);

CREATE TABLE RTCP_PanelGroups (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_Books (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_RptSpans (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_Tabbeds (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_Graphs (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_ButtonBars (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_Trees (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTCP_TreeItems (
  RTC_Guid TEXT NOT NULL,
  RTC_Form TEXT,
  RTC_Parent TEXT,
  RTC_Sequence INTEGER,
  RTC_Language TEXT NOT NULL DEFAULT '.',
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Description TEXT
);

CREATE TABLE RTC_CmdSets (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_CmdSets (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_Commands (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_ToolName TEXT
);
CREATE TABLE RTCU_Commands (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT,
  RTC_ToolName TEXT,
  RTC_ToolName_old TEXT
);

CREATE TABLE RTC_Indicators (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_Indicators (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_Constants (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_Value TEXT
);
CREATE TABLE RTCU_Constants (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT,
  RTC_Value TEXT,
  RTC_Value_old TEXT
);

CREATE TABLE RTC_ErrorMessages (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Header TEXT,
  RTC_Description TEXT,
  RTC_Effect TEXT,
  RTC_Actions TEXT
);
CREATE TABLE RTCU_ErrorMessages (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Header TEXT,
  RTC_Header_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT,
  RTC_Effect TEXT,
  RTC_Effect_old TEXT,
  RTC_Actions TEXT,
  RTC_Actions_old TEXT
);

CREATE TABLE RTC_Forms (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_Forms (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_Panels (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_Panels (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_PanelFields (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT,
  RTC_ListHeader TEXT,
  RTC_FormHeader TEXT
);
CREATE TABLE RTCU_PanelFields (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT,
  RTC_ListHeader TEXT,
  RTC_ListHeader_old TEXT,
  RTC_FormHeader TEXT,
  RTC_FormHeader_old TEXT
);

CREATE TABLE RTC_PanelGroups (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_PanelGroups (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_Books (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_Books (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_RptSpans (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_SpanValue TEXT,
  RTC_SpanTooltip TEXT
);
CREATE TABLE RTCU_RptSpans (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_SpanValue TEXT,
  RTC_SpanValue_old TEXT,
  RTC_SpanTooltip TEXT,
  RTC_SpanTooltip_old TEXT
);

CREATE TABLE RTC_Tabbeds (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_Tabbeds (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_Graphs (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_Graphs (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_ButtonBars (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_ButtonBars (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_Trees (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_Trees (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

CREATE TABLE RTC_TreeItems (
  RTC_Guid TEXT NOT NULL PRIMARY KEY,
  RTC_Name TEXT,
  RTC_Description TEXT
);
CREATE TABLE RTCU_TreeItems (
  RTC_Guid TEXT NOT NULL,
  RTC_Language TEXT NOT NULL,
  RTC_Group INTEGER NOT NULL DEFAULT 0,
  RTC_User INTEGER NOT NULL DEFAULT 0,
  RTC_Name TEXT,
  RTC_Name_old TEXT,
  RTC_Description TEXT,
  RTC_Description_old TEXT
);

