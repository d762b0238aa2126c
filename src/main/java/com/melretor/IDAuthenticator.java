package com.melretor;

import java.io.Serializable;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the SMTP server with the user name and password of its IDMailer.
 */
class IDAuthenticator extends Authenticator implements Serializable
{
	private final IDMailer Mailer;

	IDAuthenticator(IDMailer mailer) {
		Mailer = mailer;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// The mailer's fields are read at each call, so changes made after construction are used.
		return new PasswordAuthentication(Mailer.UserName, Mailer.Password);
	}
}
