package com.melretor.is;

import java.io.Serializable;

/**
 * An application role read from the RTC Roles table, with the objects it shows, hides, enables
 * or disables (the RoleItems rows whose RTC_Parent is the role guid).
 */
public class ARole implements Serializable {
	public String iGuid = "";
	public String Name = "";
	public boolean Active = false;
	/**
	 * Starts as an empty array, so a role without items can be looped without a null check.
	 */
	public Item[] Items = new Item[0];

	public static class Item implements Serializable {
		public String Guid = "";
		public boolean Visible = true;
		public boolean Enabled = true;
	}
}
