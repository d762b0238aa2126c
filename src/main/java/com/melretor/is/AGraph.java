package com.melretor.is;

import java.util.LinkedHashMap;

import com.melretor.XMLNode;

/**
 * A graph: its code, its chart type and the options the user chose on the client. Clicks on a
 * series point go to the form (WebForm.GraphClick), option changes to WebForm.OnGraphOptions.
 */
public class AGraph extends WebFrame
{
	/**
	 * Chart type names, by code.
	 */
	static final String[] ChartTypes = { "bar", "line", "area", "pie", "doughnut", "scatter", "radar", "bubble" };

	public String GraphCode = "";
	public String iGuid = "";
	/**
	 * Index into ChartTypes. set_ChartType only stores values in range, so ChartTypes[iChartType]
	 * in the render is always valid.
	 */
	int iChartType = 0;
	String iGraphOptions = "";
	// What the client has
	private LinkedHashMap<String, String> RD3Sent = new LinkedHashMap<String, String>();

	/**
	 * The code of the chart type with this name (or number), -1 when there is none.
	 */
	public int getChartTypeCode(String Name)
	{
		if (Name == null)
			return -1;
		// The match ignores case and surrounding spaces, so "Bar " gives 0, "2" gives 2 and "8"
		// gives -1.
		for (int i = 0; i < ChartTypes.length; i++)
			if (ChartTypes[i].equalsIgnoreCase(Name.trim()))
				return i;
		try
		{
			int c = Integer.parseInt(Name.trim());
			return c >= 0 && c < ChartTypes.length ? c : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * FromClient is true when the client changed it: then it is not sent back.
	 */
	public void set_ChartType(int Type, boolean FromClient)
	{
		// Out-of-range codes are ignored, not clamped, and the current type stays.
		if (Type == iChartType || Type < 0 || Type >= ChartTypes.length)
			return;
		iChartType = Type;
		// Recording the new value as already sent means the next diff finds no change, so the
		// client's own change is not echoed back.
		if (FromClient)
			RD3Sent.put("typ", ChartTypes[Type]);
	}

	public void set_GraphOptions(String Options, boolean FromClient)
	{
		if (Options == null || Options.equals(iGraphOptions))
			return;
		iGraphOptions = Options;
		if (FromClient)
			RD3Sent.put("opt", Options);
	}

	public String GetRD3Ident()
	{
		return "gra:" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("col", Collapsed ? "1" : "0");
		p.put("typ", ChartTypes[iChartType]);
		p.put("opt", iGraphOptions);
		// There is no RD3NewObj here: a graph is written whole only when fulltree is set.
		Glb.RD3Diff(pnode, "gra", GetRD3Ident(), p, RD3Sent, fulltree);
	}
}
