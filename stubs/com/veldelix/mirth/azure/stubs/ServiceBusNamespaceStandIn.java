package com.veldelix.mirth.azure.stubs;

import java.io.File;
import java.util.Set;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.security.CheckType;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager;

/**
 * Stand-in for an Azure Service Bus namespace, which can't be had here: an embedded ActiveMQ Artemis
 * broker with one AMQP acceptor over TLS on localhost:5671, where the Service Bus JMS library dials.
 * SASL PLAIN accepts only the key name and key it was started with; queues are created on first use.
 * Its certificate (CN and SAN localhost) is made with keytool into target/ when missing; a client JVM
 * trusts it by setting javax.net.ssl.trustStore to KEYSTORE and javax.net.ssl.trustStorePassword to
 * KEYSTORE_PASSWORD.
 *
 * From the command line: ServiceBusNamespaceStandIn keyName key (runs until stopped).
 */
public class ServiceBusNamespaceStandIn {

    public static final String KEYSTORE = new File("target/servicebus-standin.p12").getAbsolutePath();
    public static final String KEYSTORE_PASSWORD = "standin";

    private final EmbeddedActiveMQ broker = new EmbeddedActiveMQ();

    public static ServiceBusNamespaceStandIn start(String keyName, String key) throws Exception {
        ServiceBusNamespaceStandIn standIn = new ServiceBusNamespaceStandIn();
        makeCertificate();
        ConfigurationImpl config = new ConfigurationImpl();
        config.setPersistenceEnabled(false);
        config.setSecurityEnabled(true);
        config.setBrokerInstance(new File("target/servicebus-standin"));
        config.addAcceptorConfiguration("amqps", "tcp://localhost:5671?protocols=AMQP;sslEnabled=true"
                + ";keyStorePath=" + KEYSTORE + ";keyStorePassword=" + KEYSTORE_PASSWORD);
        standIn.broker.setConfiguration(config);
        standIn.broker.setSecurityManager(new ActiveMQSecurityManager() {
            @Override
            public boolean validateUser(String user, String password) {
                return keyName.equals(user) && key.equals(password);
            }

            @Override
            public boolean validateUserAndRole(String user, String password, Set<Role> roles, CheckType checkType) {
                // Roles and check type are ignored here, so a valid key name and key grant every
                // operation. Service Bus instead limits a key to the Send, Listen or Manage rights
                // of its rule.
                return validateUser(user, password);
            }
        });
        standIn.broker.start();
        return standIn;
    }

    public void stop() throws Exception {
        broker.stop();
    }

    private static void makeCertificate() throws Exception {
        if (new File(KEYSTORE).exists()) {
            return;
        }
        new File(KEYSTORE).getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", KEYSTORE_PASSWORD)
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make " + KEYSTORE);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        System.out.println("Service Bus stand-in listening on amqps://localhost:5671; trust store " + KEYSTORE);
        Thread.currentThread().join();
    }
}
