package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The session's user, role, language and group, and the application roles. Roles come from the
 * RTC Roles and RoleItems tables (ConfigureRoles); enabled roles show, hide, enable or disable the
 * commands and indicators named by their items (ApplyRoles).
 */
public class Roles implements Serializable {
	WebEntryPoint MainFrm;
	public ARole[] Roles = new ARole[0];
	public IDVariant glbRole = new IDVariant();
	public IDVariant glbUser = new IDVariant();
	public String glbLanguage = "";
	public int glbUserID = 0;
	public int glbGroup = 0;

	public Roles(WebEntryPoint MainFrm) {
		this.MainFrm = MainFrm;
	}

	/**
	 * The user has access once a session role is set.
	 */
	public boolean CheckRole() {
		// A null role and an empty role name both mean no access.
		return !IDL.IsNull(glbRole) && glbRole.stringValue().length() > 0;
	}

	/**
	 * Disables every role.
	 */
	public void Clear() {
		for (int i = 0; i < Roles.length; i++)
			if (Roles[i] != null) Roles[i].Active = false;
	}

	/**
	 * Enables or disables the roles whose guid or name equals Role (ignoring case). With flApply
	 * the roles are applied at once.
	 */
	public void EnableRole(IDVariant Role, boolean flEnable, boolean flApply) {
		String r = Role.stringValue();
		for (int i = 0; i < Roles.length; i++) {
			// A role matches on either its guid or its name, so one value may enable several
			// roles.
			if (Roles[i] != null && (r.equalsIgnoreCase(Roles[i].iGuid) || r.equalsIgnoreCase(Roles[i].Name)))
				Roles[i].Active = flEnable;
		}
		if (flApply) ApplyRoles(0, null);
	}

	/**
	 * Applies the items of the enabled roles to the application's command sets, commands and
	 * indicators, the copies made for open form instances included. An object named by an item is
	 * visible (enabled) when at least one enabled role's item says so; objects named by no item
	 * keep their state. FormIdx and Frm are not used: a form's own objects are not reached from here.
	 */
	public void ApplyRoles(int FormIdx, WebForm Frm) {
		if (MainFrm == null) return;
		boolean any = false;
		// Stops at the first enabled role that has items.
		for (int i = 0; i < Roles.length && !any; i++)
			any = Roles[i] != null && Roles[i].Active && Roles[i].Items.length > 0;
		// With no such role nothing is touched, and commands and indicators keep the state the
		// application gave them.
		if (!any) return;

		try {
			for (ACommand[] cmds : new ACommand[][] { MainFrm.CmdObj.CmdSets, MainFrm.CmdObj.CmdLin }) {
				// Loops start at 1, so slot 0 of each array is never changed.
				for (int i = 1; i < cmds.length; i++) {
					if (cmds[i] == null) continue;
					int st = GetItemState(cmds[i].iGuid);
					if (st < 0) continue;
					cmds[i].set_bVisible(0, (st & 1) != 0);
					cmds[i].set_bEnabled(0, (st & 2) != 0);
				}
			}
			for (int i = 1; i < MainFrm.IndObj.Indicators.length; i++) {
				if (MainFrm.IndObj.Indicators[i] == null) continue;
				int st = GetItemState(MainFrm.IndObj.Indicators[i].iGuid);
				if (st < 0) continue;
				MainFrm.IndObj.Indicators[i].set_bVisible(0, (st & 1) != 0);
				MainFrm.IndObj.Indicators[i].set_bEnabled(0, (st & 2) != 0);
			}
		} catch (Exception e) {
			MainFrm.DTTObj.AddException("", "Roles.ApplyRoles", "Exception while applying roles", e);
		}
	}

	// -1 when no enabled role names Guid, else bit 1 visible and bit 2 enabled
	private int GetItemState(String Guid) {
		if (Guid == null) return -1;
		int st = -1;
		for (int i = 0; i < Roles.length; i++) {
			if (Roles[i] == null || !Roles[i].Active) continue;
			for (int j = 0; j < Roles[i].Items.length; j++) {
				ARole.Item it = Roles[i].Items[j];
				if (!Guid.equals(it.Guid)) continue;
				// An item naming Guid with both flags "N" gives 0, which hides and disables the
				// object. -1 leaves it untouched.
				if (st < 0) st = 0;
				// Bits are ORed across the enabled roles. Items (Y,N) and (N,Y) give 3: visible
				// and enabled.
				st |= (it.Visible ? 1 : 0) | (it.Enabled ? 2 : 0);
			}
		}
		return st;
	}

	/**
	 * Builds the roles from the RTC Roles rows (RTC_Guid, RTC_Name) and their items from the
	 * RoleItems rows (RTC_Parent is the role guid, RTC_Guid the object, RTC_Visible and RTC_Enabled
	 * "Y" or "N"). Roles already enabled stay enabled and the roles are applied again.
	 */
	public void ConfigureRoles(IDCachedRowSet RS, IDCachedRowSet RS2) throws Exception {
		ArrayList<ARole> l = new ArrayList<ARole>();
		if (RS.RecordCount() > 0) RS.MoveFirst();
		while (!RS.EOF()) {
			ARole r = new ARole();
			r.iGuid = RS.Get("RTC_Guid").stringValue();
			r.Name = RS.Get("RTC_Name").stringValue();
			// Matching by guid or name, ignoring case, carries the enabled state over to the
			// rebuilt role.
			for (int i = 0; i < Roles.length; i++)
				if (Roles[i] != null && Roles[i].Active && (r.iGuid.equalsIgnoreCase(Roles[i].iGuid) || r.Name.equalsIgnoreCase(Roles[i].Name)))
					r.Active = true;
			ArrayList<ARole.Item> items = new ArrayList<ARole.Item>();
			if (RS2 != null) {
				// RS2 is rewound and scanned in full for every role. Its parent match is
				// case-sensitive, unlike the role matching above.
				if (RS2.RecordCount() > 0) RS2.MoveFirst();
				while (!RS2.EOF()) {
					if (RS2.Get("RTC_Parent").stringValue().equals(r.iGuid)) {
						ARole.Item it = new ARole.Item();
						it.Guid = RS2.Get("RTC_Guid").stringValue();
						// Anything but exactly "Y", lowercase included, counts as false.
						it.Visible = RS2.Get("RTC_Visible").stringValue().equals("Y");
						it.Enabled = RS2.Get("RTC_Enabled").stringValue().equals("Y");
						items.add(it);
					}
					RS2.MoveNext();
				}
			}
			r.Items = items.toArray(new ARole.Item[0]);
			l.add(r);
			RS.MoveNext();
		}
		// The array is replaced as a whole, so roles missing from RS are dropped together with
		// their enabled state.
		Roles = l.toArray(new ARole[0]);
		// the role set when the user logged in is enabled by name too
		if (CheckRole()) EnableRole(glbRole, true, false);
		ApplyRoles(0, null);
	}
}
