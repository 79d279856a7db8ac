/*
 * Publishes plain-text messages to an Oracle AQ queue kept in the same database as the
 * application's DataSource. The constructor puts an AQ connection factory behind Spring's caching
 * factory, and each sendMessage call posts one TextMessage to callbacks_queue.
 */
package com.torvator.ruru.jms;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.sql.DataSource;

import oracle.jms.AQjmsFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Service;

@Service
public class JmsSender {

    private static final String CALLBACK_QUEUE_NAME = "callbacks_queue";
    private final JmsTemplate jmsTemplate;

    @Autowired
    public JmsSender(DataSource dataSource) throws JMSException {
        // If the AQ factory cannot be built, a JMSException is thrown and this bean is never
        // created.
        ConnectionFactory connectionFactory = AQjmsFactory.getQueueConnectionFactory(dataSource);
        CachingConnectionFactory ccf = new CachingConnectionFactory(connectionFactory);
        this.jmsTemplate = new JmsTemplate(ccf);
        this.jmsTemplate.setDefaultDestinationName(CALLBACK_QUEUE_NAME);
    }

    public void sendMessage(String text) {
        // JmsTemplate opens the session and sends to the default destination. It turns any
        // JMSException into the unchecked JmsException that the controller catches.
        MessageCreator messageCreator = session -> session.createTextMessage(text);
        jmsTemplate.send(messageCreator);
    }
}
