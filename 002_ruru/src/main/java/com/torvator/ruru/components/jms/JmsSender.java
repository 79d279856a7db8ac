/*
 * Sends charge responses as text messages to a named queue over Oracle AQ. The constructor builds
 * an AQ queue connection factory on the injected data source and wraps it in a caching factory,
 * which shares one connection and caches sessions across sends. One JmsTemplate serves all calls.
 */
package com.torvator.ruru.components.jms;

import com.torvator.ruru.common.data.ChargeResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import oracle.jms.AQjmsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class JmsSender {
	private static final Logger logger = Logger.getLogger(JmsSender.class.getName());
	private JmsTemplate jmsTemplate;

	@Autowired(required = true)
	public JmsSender(@Qualifier("jmsDataSource") DataSource dataSource) throws JMSException {

		try {

			ConnectionFactory cf = AQjmsFactory.getQueueConnectionFactory(dataSource);

			CachingConnectionFactory connectionFactory = new CachingConnectionFactory(cf);
			this.jmsTemplate = new JmsTemplate(connectionFactory);
		}
		catch (JMSException e) {
			logger.log(Level.SEVERE, "Exception creating connection factory for ruru jms connection factory", e);
			// Rethrown after logging, so the bean cannot be created without a working factory and
			// startup fails.
			throw e;
		}
	}

	public void sendMessage(String queue, ChargeResponse cr) {
		MessageCreator messageCreator = session -> {
			// The body is the response's toString output, and the service name travels beside it
			// as a string property.
			TextMessage message = session.createTextMessage(cr.toString());
			message.setStringProperty("ServiceName", cr.getServiceName());
			return message;
		};
		jmsTemplate.send(queue, messageCreator);
	}
}
