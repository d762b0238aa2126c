package com.melretor.is;

import java.util.LinkedList;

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
}
