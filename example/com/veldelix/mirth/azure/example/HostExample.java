package com.veldelix.mirth.azure.example;

import com.veldelix.mirth.azure.AzureServiceBusConnectionFactoryWrapper;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Plays the host's part, the integration engine's JMS connector, which no registry serves: it creates
 * the plug-in by class name, sets its connection string and sends and receives through it.
 *
 * Arguments: connection string, queue name, then one message text each.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        // The host builds the plug-in only by class name, so the wrapper must keep a public
        // no-argument constructor. The cast fails if the name resolves to another class.
        AzureServiceBusConnectionFactoryWrapper factory = (AzureServiceBusConnectionFactoryWrapper)
                Class.forName("com.veldelix.mirth.azure.AzureServiceBusConnectionFactoryWrapper")
                        .getDeclaredConstructor().newInstance();
        factory.setConnectionString(args[0]);
        System.out.println(factory.getVersion());
        System.out.println(factory.getConnectionInfo());

        Connection connection = factory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue(args[1]);
            MessageProducer producer = session.createProducer(queue);
            MessageConsumer consumer = session.createConsumer(queue);
            // Every message is sent before any is received. With only two arguments, nothing is
            // sent or awaited.
            for (int i = 2; i < args.length; i++) {
                producer.send(session.createTextMessage(args[i]));
            }
            for (int i = 2; i < args.length; i++) {
                System.out.println("Received: " + ((TextMessage) consumer.receive(10000)).getText());
            }
        } finally {
            connection.close();
        }
    }
}
