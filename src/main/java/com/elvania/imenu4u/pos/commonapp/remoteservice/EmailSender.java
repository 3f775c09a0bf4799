package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import timber.log.Timber;

/**
 * Sends plain-text mail through the SMTP server named by the system properties
 * "mail.smtp.host" (default "localhost") and "mail.smtp.port" (default 25), from "mail.from"
 * (default "syncserver@localhost").
 */
public class EmailSender {

    public EmailSender(Context context) {
    }

    /**
     * Returns true when the SMTP server accepted the mail; failures are logged and give false.
     */
    public boolean emailUsingSMTP(String toAddress, String body, String subject) {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.setProperty("mail.from", System.getProperty("mail.from", "syncserver@localhost"));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom();
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            Transport.send(message);
            return true;
        } catch (Exception e) {
            Timber.e(e, "emailUsingSMTP to %s", toAddress);
            return false;
        }
    }
}
