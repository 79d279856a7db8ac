/*
 * Sends charge responses to a named queue through one shared Spring JmsTemplate, which is built
 * over an Oracle AQ connection factory made from the injected data source. The status check calls
 * sendMessage with a queue name taken from configuration, and any send failure reaches that
 * caller.
 */
package com.torvator.ruru.loss;

import com.torvator.ruru.common.data.ChargeResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.sql.DataSource;

import oracle.jms.AQjmsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class JmsSender {

	private static final Logger logger = Logger.getLogger(JmsSender.class.getName());
	
	private JmsTemplate jmsTemplate;
	
	/**
	 * Builds the template once at startup. A JMSException from the factory is logged and rethrown,
	 * so creating this bean fails and the application does not start.
	 */
	@Autowired
	public JmsSender(@Qualifier("jmsDataSource") DataSource dataSource) throws JMSException {
		ConnectionFactory connectionFactory;
		try {
			connectionFactory = AQjmsFactory.getQueueConnectionFactory(dataSource);
			jmsTemplate = new JmsTemplate(connectionFactory);
		} catch (JMSException e) {
			logger.log(Level.SEVERE, "Exception creating connection factory for ruru jms connection factory", e);
			throw e;
		}

	}

	public void sendMessage(String queue, ChargeResponse cr) {
		
		logger.log(Level.INFO, "about to send charge reponse to jms");

		// The message body is the ChargeResponse's toString text, and the service name goes in the
		// ServiceName string property.
		MessageCreator messageCreator = new MessageCreator() {
			@Override
			public Message createMessage(Session session) throws JMSException {
				TextMessage message = session.createTextMessage(cr.toString());
				message.setStringProperty("ServiceName", cr.getServiceName());
				return message;
			}
		};
		// JmsTemplate turns JMS errors into the unchecked Spring JmsException, which the status
		// check catches.
		jmsTemplate.send(queue, messageCreator);

		logger.log(Level.INFO, "message send successfully to " + queue + " with data " + cr.toString());

	}
}
