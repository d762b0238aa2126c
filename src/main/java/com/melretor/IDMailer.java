/*
 * Builds a MIME message from public fields plus recipient and attachment lists, then sends it
 * through an authenticated SMTP relay. Callers set the fields and add addresses and attachments.
 * They call SetRelayServer, which writes the SMTP entries into the JVM-wide system properties, and
 * then SendMail. SendMail creates a Session from those properties when none is cached, builds a
 * multipart message with the body first and one part per attachment, and connects to the relay.
 * The lists stay filled across sends until a Reset method clears them, and every failure is stored
 * in LastError, printed and rethrown.
 */
package com.melretor;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class IDMailer implements Serializable
    {
        public String Subject;
        public String Body;
        public String HTMLBody;
        public boolean ConfirmRead = false;
        public String FromAddress,FromName,Organization;
        /**
         * Sent as the X-Priority header; it is 3 unless the caller changes it.
         */
        public int Priority = 3;
        public boolean ReturnReceipt = false;
        /**
         * Message of the last exception thrown by SendMail; every SendMail first sets it back to
         * an empty string.
         */
        public String LastError  = ""; 

        private final LinkedList TOs = new LinkedList();
        private final LinkedList CCs = new LinkedList();
        private final LinkedList BCCs = new LinkedList();
        private final LinkedList ReplyTos = new LinkedList();
        /**
         * The four attachment lists are parallel: index i in each describes the same attachment.
         * Only the four-argument AddAttachment adds to them, and both reset methods clear all
         * four, so their sizes stay equal.
         */
        private final LinkedList Files = new LinkedList();
        private final LinkedList FileNames = new LinkedList();
        private final LinkedList FileCntTypes = new LinkedList();
        private final LinkedList FileInlineDisposition = new LinkedList();

        private String RelayServer = "";
        private int RelayPort = 25;
        /**
         * Passed to Transport.connect by SendMail; within this class only SetRelayServer sets it.
         */
        String UserName = "";
        String Password = "";

        /**
         * This is the JVM's own system properties object, so the SMTP entries SetRelayServer puts
         * here are seen by every other user of System.getProperties in the process.
         */
        private final Properties SysProps = System.getProperties();
        /**
         * SendMail builds this on demand and SetRelayServer sets it back to null, so a changed
         * relay setup takes effect on the next send.
         */
        private Session session;
        private final IDAuthenticator Auth = new IDAuthenticator(this);

//--------------------
public IDMailer()
  {}

//--------------------
public void AddToAddress(String NewAddress)
  {
    TOs.add(NewAddress);
  }

public void AddCCAddress(String NewAddress)
  {
    CCs.add(NewAddress);
  }

public void AddBCCAddress(String NewAddress)
  {
    BCCs.add(NewAddress);
  }

public void AddReplyToAddress(String NewAddress)
  {
    ReplyTos.add(NewAddress);
  }

//--------------------
public void AddAttachment(String NewFile)
  {
    AddAttachment(NewFile,null, null, false);
  }

public void AddAttachment(String NewFile, String Name)
  {
    AddAttachment(NewFile, Name, null, false);
  }

public void AddAttachment(String NewFile, String Name, String CntType)
  {
    AddAttachment(NewFile, Name, CntType, false);
  }

public void AddAttachment(String NewFile, String Name, boolean Inline)
  {
    AddAttachment(NewFile, Name, null, Inline);
  }

/**
 * A null or empty Name or CntType means none: SendMail then uses the file's base name and the
 * content type detected for the file.
 */
public void AddAttachment(String NewFile, String Name, String CntType, boolean Inline) 
  {
    Files.add(NewFile);
    FileNames.add(Name);
    FileCntTypes.add(CntType);
    FileInlineDisposition.add(Boolean.valueOf(Inline));
  }

//--------------------
public void ResetContainers()
  {
    TOs.clear();
    CCs.clear();
    BCCs.clear();
    ReplyTos.clear();
    Files.clear();
    FileNames.clear();
    FileCntTypes.clear();
    FileInlineDisposition.clear();
  }

public void ResetTOs()
  { TOs.clear(); }

public void ResetCCs()
  { CCs.clear(); }

public void ResetBCCs()
  { BCCs.clear(); }

public void ResetReplyTos()
  { ReplyTos.clear(); }

public void ResetAttachments()
  {
    Files.clear();
    FileNames.clear();
    FileCntTypes.clear();
    FileInlineDisposition.clear();  
  }

//--------------------
public void SetRelayServer(String MailServer, String User, String Pwd)
  { SetRelayServer(MailServer, 25, User, Pwd, 0); }

/**
 * Mode read by the switch in SetRelayServer; 0, which the three-argument overload passes, falls
 * into the plain branch.
 */
public int Secure = 0;
/**
 * Charset for the subject and body when non-empty; when null or empty, the library defaults apply.
 */
public String _Encoding;
public void SetRelayServer(String MailServer, int Port, String User, String Pwd, int Sec)
  {
	RelayServer = MailServer;
	RelayPort = Port;
	UserName = User;
	Password = Pwd;
    Secure = Sec;
    SysProps.put("mail.smtp.host",RelayServer);
    SysProps.put("mail.smtp.port",Integer.toString(Port));
    // Authentication is switched on in every mode.
    SysProps.put("mail.smtp.auth","true");
    // Each branch also removes the entries of the other modes, so switching between SSL, TLS and
    // plain leaves no stale settings in the shared properties.
    switch (Secure)
      {
        case -1: // SSL
          SysProps.put("mail.smtp.socketFactory.port",Integer.toString(Port));
          SysProps.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
          SysProps.remove("mail.smtp.starttls.enable");
          break;

        case -2: // TLS
          SysProps.put("mail.smtp.starttls.enable",true);
          SysProps.remove("mail.smtp.socketFactory.port");
          SysProps.remove("mail.smtp.socketFactory.class");
          break;

        default:
          SysProps.remove("mail.smtp.socketFactory.port");
          SysProps.remove("mail.smtp.socketFactory.class");
          SysProps.remove("mail.smtp.starttls.enable");
      }
    // Drops the cached Session so the next SendMail rebuilds it from the updated properties.
    session = null;
  }

//--------------------
public void SendMail() throws Exception
  {
    MimeBodyPart mbp;
    MimeMultipart multipart;

    LastError = "";
    if (session == null)
      // A Session Of Its Own, With Its Own Authenticator
      session = Session.getInstance(SysProps, Auth);
    try
      { // Construct Message 
        MimeMessage msg = new MimeMessage(session);
        String ct;
        InternetAddress[] address;
        
        // The check sits inside the try, so a missing sender also lands in LastError and is
        // rethrown.
        if (FromAddress == null || FromAddress.equals(""))
          throw new Exception("FromAddress parameter not specified.");

          msg.setFrom(new InternetAddress(FromAddress,FromName));

        //  Add Addressees
        address = new InternetAddress[TOs.size()];
        // Each list becomes an address array; a malformed entry makes the InternetAddress
        // constructor throw, which aborts the whole send.
        for (int i = 0; i < TOs.size(); i++)
          address[i] = new InternetAddress((String)TOs.get(i));
        msg.setRecipients(Message.RecipientType.TO,address);

        address = new InternetAddress[CCs.size()];
        for (int i = 0; i < CCs.size(); i++)
          address[i] = new InternetAddress((String)CCs.get(i));
        msg.setRecipients(Message.RecipientType.CC,address);

        address = new InternetAddress[BCCs.size()];
        for (int i = 0; i < BCCs.size(); i++)
          address[i] = new InternetAddress((String)BCCs.get(i));
        msg.setRecipients(Message.RecipientType.BCC,address);

        address = new InternetAddress[ReplyTos.size()];
        for (int i = 0; i < ReplyTos.size(); i++)
          address[i] = new InternetAddress((String)ReplyTos.get(i));
        msg.setReplyTo(address);

        if (_Encoding != null && _Encoding.length() > 0)
            msg.setSubject(Subject, _Encoding);
        else
            msg.setSubject(Subject);

        // Make A Multipart Container
        multipart = new MimeMultipart();
  
        // Add Body, As First Part
        mbp = new MimeBodyPart();
        // Body takes precedence over HTMLBody: the HTML part is used only when Body is null and
        // HTMLBody is set. Example: Body "Hi" with an HTMLBody sends plain "Hi"; with both null,
        // an empty text part is sent.
        if (_Encoding != null && _Encoding.length() > 0)
        {
            if (Body == null && HTMLBody != null)
                mbp.setContent(HTMLBody,"text/html; charset="+_Encoding);
            else
                mbp.setText(Body == null ? "":Body, _Encoding);
        }
        else
        {
            if (Body == null && HTMLBody != null)
                mbp.setContent(HTMLBody,"text/html");
            else
                mbp.setText(Body == null ? "":Body);
        }
        multipart.addBodyPart(mbp);

        // Add Attachments
        for (int i = 0; i < Files.size(); i++)
        { // Attach File
          mbp = new MimeBodyPart();
          // attachFile reads the file and sets a content type detected from it; ct starts from
          // that value.
          mbp.attachFile(new File((String)Files.get(i)));
          ct = mbp.getContentType();
          // A non-empty caller content type replaces the detected one entirely, including any
          // parameters it carried.
          if (FileCntTypes.get(i) != null && ((String)FileCntTypes.get(i)).length() > 0)
            ct = (String)FileCntTypes.get(i);
          if (FileNames.get(i) != null && ((String)FileNames.get(i)).length() > 0)
          { // Named Attachment, Also Referable By Content-ID
            // Example: type image/png and name logo.png give Content-Type image/png;
            // name="logo.png", a content-id of logo.png and the file name logo.png.
            ct += "; name=\"" + (String)FileNames.get(i) + "\"";
            mbp.addHeader("content-id",(String)FileNames.get(i));
            mbp.setFileName((String)FileNames.get(i));
          }
         else
          mbp.setFileName(new File((String)Files.get(i)).getName());
          // The automatic Content-Type is removed first, so the part carries only the composed
          // header.
          mbp.removeHeader("Content-Type");
          mbp.addHeaderLine("Content-Type: " + ct);
          if ( ((Boolean)FileInlineDisposition.get(i)).booleanValue())
            { // Mark As Inline Attachment
              mbp.setDisposition("inline");
            }
          multipart.addBodyPart(mbp);
        }
  
        // Add Attachments To Message
        msg.setContent(multipart);

        msg.setSentDate(new Date());
        msg.setHeader("X-Priority",Integer.toString(Priority));
        if (ConfirmRead)
          msg.setHeader("Disposition-Notification-To",FromAddress);
        if (ReturnReceipt)
          msg.setHeader("Return-Receipt-To",FromAddress);

        // Connect To Transport
        Transport tr = session.getTransport("smtp");
        // Connects with the stored relay host, port and credentials directly, in addition to the
        // Authenticator given to the Session.
        tr.connect(RelayServer, RelayPort, UserName, Password);
        try
          {
            // saveChanges updates the message's headers before the send.
            msg.saveChanges();
  
            // And Send It
            tr.sendMessage(msg, msg.getAllRecipients());
          }
        finally
          { tr.close(); }
      }
    catch (Exception e) 
      {
        // The exception is recorded and printed, then rethrown unchanged.
        LastError = e.getMessage();
        e.printStackTrace(System.err);
        throw e;
      }
  }

//---------------------------
public boolean ValidateAddress(String Address)
  {
    try
      {
        // The result depends only on whether the constructor parses the string without throwing;
        // no server is contacted.
        new InternetAddress(Address);
        return true;
      }
    catch (Exception e)
      { return false; }
  }

}
