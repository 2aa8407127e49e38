/*
 * Runs the wrapper end to end against an embedded broker that is started once for the whole class.
 * Each test builds its own wrapper through wrapper(), which points at localhost with a chosen key
 * and a short reconnect delay. The broker must be running, and the trust store set, before any
 * wrapper dials, so startStandIn runs first and stopStandIn runs after the last test. The tests
 * cover traffic through a Connection and a JMSContext, testConnection, getConnectionInfo, setter
 * validation, and how refused attempts are counted and spaced.
 */
package com.veldelix.mirth.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.veldelix.mirth.azure.stubs.ServiceBusNamespaceStandIn;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wrapper as the host joins it (no-arg constructor, setters, then the calls), against the
 * Service Bus stand-in in stubs/.
 */
public class AzureServiceBusConnectionFactoryWrapperTest {

    /**
     * These must match what the broker is started with, since it accepts only this key name and
     * this key.
     */
    private static final String KEY_NAME = "RootManageSharedAccessKey";
    private static final String KEY = "c3RhbmQtaW4ta2V5";

    private static ServiceBusNamespaceStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = ServiceBusNamespaceStandIn.start(KEY_NAME, KEY);
        // The trust-store properties apply to the whole JVM, so the client's TLS handshake accepts
        // the broker's self-made certificate.
        System.setProperty("javax.net.ssl.trustStore", ServiceBusNamespaceStandIn.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", ServiceBusNamespaceStandIn.KEYSTORE_PASSWORD);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    private static AzureServiceBusConnectionFactoryWrapper wrapper(String key) {
        AzureServiceBusConnectionFactoryWrapper wrapper = new AzureServiceBusConnectionFactoryWrapper();
        wrapper.setConnectionString("Endpoint=sb://localhost/;SharedAccessKeyName=" + KEY_NAME + ";SharedAccessKey=" + key);
        // A 200 ms delay keeps the retrying tests short, and the timing check in the last test
        // measures against it.
        wrapper.setReconnectDelay(200);
        return wrapper;
    }

    @Test
    public void connectionSendsAndReceivesInOrder() throws Exception {
        // This passes even though the arguments are not the key name and key, so the credentials
        // come from the connection string.
        Connection connection = wrapper(KEY).createConnection("ignored", "ignored");
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("orders");
            MessageProducer producer = session.createProducer(queue);
            producer.send(session.createTextMessage("first"));
            producer.send(session.createTextMessage("second"));
            // The consumer is made after both sends, so the messages must wait on the queue and
            // come back in send order.
            MessageConsumer consumer = session.createConsumer(queue);
            assertEquals("first", ((TextMessage) consumer.receive(10000)).getText());
            assertEquals("second", ((TextMessage) consumer.receive(10000)).getText());
        } finally {
            connection.close();
        }
    }

    @Test
    public void contextSendsAndReceives() {
        // Try-with-resources closes the context even when the assertion fails.
        try (JMSContext context = wrapper(KEY).createContext("ignored", "ignored", JMSContext.AUTO_ACKNOWLEDGE)) {
            Queue queue = context.createQueue("replies");
            context.createProducer().send(queue, "through the context");
            assertEquals("through the context", context.createConsumer(queue).receiveBody(String.class, 10000));
        }
    }

    @Test
    public void testConnectionTellsAGoodNamespaceFromAWrongKey() {
        assertTrue(wrapper(KEY).testConnection());
        // A wrong key with one attempt makes testConnection return false after a single refusal,
        // with no retries.
        AzureServiceBusConnectionFactoryWrapper wrongKey = wrapper("d3Jvbmc=");
        wrongKey.setMaxReconnectAttempts(1);
        assertFalse(wrongKey.testConnection());
    }

    @Test
    public void connectionInfoShowsTheSettings() {
        AzureServiceBusConnectionFactoryWrapper wrapper = wrapper(KEY);
        wrapper.setConnectTimeoutMS(1234);
        wrapper.setMaxReconnectAttempts(7);
        String info = wrapper.getConnectionInfo();
        assertTrue(info, info.contains("Connect Timeout: 1234ms"));
        assertTrue(info, info.contains("Max Reconnect Attempts: 7"));
    }

    @Test
    public void settingsAndCreationRules() {
        AzureServiceBusConnectionFactoryWrapper wrapper = new AzureServiceBusConnectionFactoryWrapper();
        // A connection string without a SharedAccessKey is rejected as soon as it is set.
        assertThrows(IllegalArgumentException.class,
                () -> wrapper.setConnectionString("Endpoint=sb://localhost/;SharedAccessKeyName=" + KEY_NAME));

        AzureServiceBusConnectionFactoryWrapper unset = new AzureServiceBusConnectionFactoryWrapper();
        // With no connection string, both creation calls fail. The context call throws the
        // unchecked form and the connection call the checked one.
        unset.setMaxReconnectAttempts(1);
        assertThrows(JMSRuntimeException.class, unset::createContext);
        assertThrows(JMSException.class, unset::createConnection);

        AzureServiceBusConnectionFactoryWrapper noAttempts = wrapper(KEY);
        // With zero attempts, no connection is tried, and the message reports the count.
        noAttempts.setMaxReconnectAttempts(0);
        JMSException none = assertThrows(JMSException.class, noAttempts::createConnection);
        assertEquals("JMS 2.0 connection failed after 0 attempts", none.getMessage());
    }

    @Test
    public void aFailingConnectionIsRetriedAndTheLastFailureThrown() {
        AzureServiceBusConnectionFactoryWrapper wrongKey = wrapper("d3Jvbmc=");
        wrongKey.setMaxReconnectAttempts(2);
        long start = System.nanoTime();
        // With two refused attempts, the error thrown carries the SASL failure text.
        JMSException failure = assertThrows(JMSException.class, wrongKey::createConnection);
        assertTrue(failure.getMessage(), failure.getMessage().contains("SASL"));
        // 200_000_000 ns is the 200 ms delay, so at least one wait must fall between the two
        // attempts.
        assertTrue("no wait before the second attempt", System.nanoTime() - start >= 200_000_000L);
    }
}
