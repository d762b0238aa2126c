/*
 * Tests IDMailer against a GreenMail SMTP server on loopback, started on a port the server picks
 * and holding one account. A full send with a CC and an attachment is read back from the server
 * and checked part by part. A send to a port where nothing listens must throw and leave a connect
 * message in LastError. Two mailers that differ only in password must log in on their own. Each
 * server is stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDMailerTest
{
	@TempDir Path tmp;

	@Test
	void sendMailDeliversRecipientsHtmlBodyAndAttachment() throws Exception {
		GreenMail smtp = Smtp();
		try {
			// The bytes are compared exactly after delivery, so any change made to the attachment
			// on the way fails the test.
			Path bin = Files.write(tmp.resolve("data.bin"), new byte[] { 0, 1, 2, (byte) 255, 13, 10 });
			IDMailer m = new IDMailer();
			m.SetRelayServer("127.0.0.1", smtp.getSmtp().getPort(), "app", "pw", 0);
			m.FromAddress = "app@example.com";
			m.FromName = "App";
			m.AddToAddress("to@example.com");
			m.AddCCAddress("cc@example.com");
			m.AddAttachment(bin.toString());
			m.Subject = "Monthly report";
			m.HTMLBody = "<p>See the <b>report</b></p>";
			m.SendMail();
			assertEquals("", m.LastError);

			MimeMessage[] got = smtp.getReceivedMessages();
			assertEquals(2, got.length);	// one copy per recipient
			MimeMessage msg = got[0];
			assertEquals("Monthly report", msg.getSubject());
			assertEquals("to@example.com", msg.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("cc@example.com", msg.getRecipients(Message.RecipientType.CC)[0].toString());
			// The message comes back as a multipart: part 0 holds the HTML body and part 1 the
			// attachment, named by the file name alone, without its folder.
			MimeMultipart mp = (MimeMultipart) msg.getContent();
			assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
			assertEquals(m.HTMLBody, mp.getBodyPart(0).getContent());
			BodyPart att = mp.getBodyPart(1);
			assertEquals("data.bin", att.getFileName());
			assertArrayEquals(Files.readAllBytes(bin), att.getInputStream().readAllBytes());
		}
		finally {
			smtp.stop();
		}

		int freePort;
		// Binding port 0 picks a free loopback port, and closing the socket at once leaves a port
		// where nothing listens, so the send fails at connect.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { freePort = s.getLocalPort(); }
		IDMailer bad = new IDMailer();
		bad.SetRelayServer("127.0.0.1", freePort, "app", "pw", 0);
		bad.FromAddress = "app@example.com";
		bad.AddToAddress("to@example.com");
		bad.Subject = "x";
		bad.Body = "x";
		assertThrows(Exception.class, bad::SendMail);
		assertTrue(bad.LastError.contains("connect"), bad.LastError);
	}

	/**
	 * Port 0 in the ServerSetup lets GreenMail choose the port, which the tests read back through
	 * getSmtp().getPort(). The registered login and password match those the mailers pass.
	 */
	private static GreenMail Smtp() {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("app@example.com", "app", "pw");
		smtp.start();
		return smtp;
	}

	private static IDMailer Mailer(GreenMail smtp, String pwd) {
		IDMailer m = new IDMailer();
		m.SetRelayServer("127.0.0.1", smtp.getSmtp().getPort(), "app", pwd, 0);
		m.FromAddress = "app@example.com";
		m.AddToAddress("to@example.com");
		m.Body = "x";
		return m;
	}

	@Test
	void eachMailerSendsWithItsOwnCredentials() throws Exception {
		GreenMail smtp = Smtp();
		try {
			Mailer(smtp, "pw").SendMail();
			// The wrong password must fail to log in, so only the first mailer's message reaches
			// the server and the count stays 1.
			assertThrows(Exception.class, Mailer(smtp, "wrong")::SendMail);
			assertEquals(1, smtp.getReceivedMessages().length);
		}
		finally {
			smtp.stop();
		}
	}
}
