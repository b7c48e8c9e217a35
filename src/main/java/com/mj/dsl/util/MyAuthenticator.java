/*
 * Gives JavaMail one fixed user name and password whenever a mail session asks for authentication.
 */
package com.mj.dsl.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 发件邮箱的用户名和密码
 */
public class MyAuthenticator extends Authenticator {

	private String user;

	private String password;

	public MyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Builds a new object on each request from the two stored fields.
		return new PasswordAuthentication(user, password);
	}
}
