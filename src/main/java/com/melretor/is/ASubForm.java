package com.melretor.is;

import java.util.LinkedHashMap;
import java.util.LinkedList;

import com.melretor.XMLNode;

/**
 * A sub-form: a frame that shows another form (Form) inside this one, or a custom element
 * (CustomElem).
 */
public class ASubForm extends WebFrame
{
	public String Code = "";
	public String iGuid = "";
	public WebForm Form = null;
	public CustomElement CustomElem = null;
	// What the client has
	private LinkedHashMap<String, String> RD3Sent = new LinkedHashMap<String, String>();

	/**
	 * Also the ident of the custom element shown here ("cseev" messages name it).
	 */
	public String GetRD3Ident()
	{
		return "sbf:" + FrIndex + ":" + (Parent != null ? Parent.FormIdx : 0);
	}

	/**
	 * The form shown here, followed by its own sub forms.
	 */
	public void GetSubForm(LinkedList l)
	{
		if (Form != null)
		{
			l.add(Form);
			Form.GetSubForm(l);
		}
	}

	public CustomElement GetCustomElem()
	{
		return CustomElem;
	}

	/**
	 * The sub-form ("sbf", frm: the form shown), with the form shown in it.
	 */
	public void RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
		p.put("col", Collapsed ? "1" : "0");
		// Empty string when no form is shown.
		p.put("frm", Form != null ? Form.GetRD3Ident() : "");
		XMLNode n = Glb.RD3Diff(pnode, "sbf", GetRD3Ident(), p, RD3Sent, fulltree);
		// With fulltree the form is nested inside the "sbf" element. Otherwise its changes are
		// written beside it under pnode.
		if (Form != null)
			Form.RD3RenderDifferences(fulltree ? n : pnode, fulltree);
	}
}
