package com.melretor.is;

import java.io.Serializable;

/**
 * A PDF file queued for printing on the client (AddPDFPrint). RD3 sends it once as a "printpdf"
 * event (Rendered), the client answers with a "pdfprint" message (Printed).
 */
public class PDFPrint implements Serializable
{
	public String PDFFile = "";
	public String MsgText = "";
	public int FromPage = -1;
	public int ToPage = -1;
	public boolean FitToPaper = false;
	public boolean AutoDelete = false;
	public boolean PrintDlg = false;
	/**
	 * Rendered keeps the event from being sent twice; Printed records the client's answer.
	 */
	public boolean Printed = false;
	public boolean Rendered = false;
}
