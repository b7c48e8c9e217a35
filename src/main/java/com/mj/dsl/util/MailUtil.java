/*
 * Sends one HTML mail per call through Spring's JavaMailSenderImpl, using the SMTP host from the
 * "smtp.host" property, a fixed sender address and UTF-8 encoding. Each message-building step logs
 * a MessagingException and rethrows it as a RuntimeException, so callers only see unchecked
 * exceptions.
 */
package com.mj.dsl.util;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil {
	
	private static Logger log = LoggerFactory.getLogger(MailUtil.class);

	public static void sendMail(String toEmail, String subject, String htmlContent){
		JavaMailSenderImpl senderImpl = new JavaMailSenderImpl();
		//host
		senderImpl.setHost(StringUtil.getProperty("smtp.host"));
		//define the mail message
		MimeMessage mailMessage = senderImpl.createMimeMessage();
		MimeMessageHelper messageHelper = new MimeMessageHelper(mailMessage,"UTF-8");
		//receiver
		try {
			messageHelper.setTo(toEmail);
		} catch (MessagingException e) {
			log.error("收件人邮箱地址出错！", e);
			throw new RuntimeException("收件人邮箱地址出错！");
		}
		//sender
		try {
			messageHelper.setFrom("sender@mail.example");
		} catch (MessagingException e) {
			log.error("发件人邮箱地址出错！", e);
			throw new RuntimeException("发件人邮箱地址出错！");
		}
		//subject
		try {
			messageHelper.setSubject(subject);
		} catch (MessagingException e) {
			log.error("邮件主题出错！", e);
			throw new RuntimeException("邮件主题出错！");
		}
		//content
		try {
			messageHelper.setText(htmlContent,true);
		} catch (MessagingException e) {
			log.error("邮件内容出错！", e);
			throw new RuntimeException("邮件内容出错！");
		}
		//创建会话
		Properties prop = new Properties();  
        prop.put("mail.smtp.auth", "true");   
        // The timeout value is in milliseconds.
        prop.put("mail.smtp.timeout", "3000");  
        MyAuthenticator auth = new MyAuthenticator("sender@mail.example", "<PASSWORD>");  
        // Session.getDefaultInstance returns one JVM-wide session, so the properties and
        // authenticator from the first call stay in use for later calls.
        Session session = Session.getDefaultInstance(prop, auth); 
		senderImpl.setSession(session);
		//发送邮件
		senderImpl.send(mailMessage);
	}
	
	public static void main(String[] args){
		MailUtil.sendMail("recipient@mail.example", "主题", "邮件测试");
	}
}
