/*
 * Wraps the Azure Service Bus JMS connection factory behind the standard JMS ConnectionFactory
 * interface, so a host that configures the factory through setters gets connection-string
 * authentication. The setters only store values. The real factory is built once, on the first
 * connection or context request, from whatever values are set at that moment. Connections go
 * through a retry loop that starts each connection before returning it and attaches a logging
 * exception listener. Contexts go straight to the real factory without retries. Any username or
 * password passed in is dropped.
 */
package com.veldelix.mirth.azure;

import com.microsoft.azure.servicebus.jms.ServiceBusJmsConnectionFactory;
import com.microsoft.azure.servicebus.jms.ServiceBusJmsConnectionFactorySettings;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.ExceptionListener;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.Session;

/**
 * JMS 2.0 Connection Factory Wrapper for Azure Service Bus - Connection String Authentication
 */
public class AzureServiceBusConnectionFactoryWrapper implements ConnectionFactory {
    
    // Configuration properties
    private String connectionString;
    /**
     * Passed to the Service Bus settings as the idle timeout when the real factory is first built.
     */
    private int connectionIdleTimeoutMS = 300000;  // 5 minutes
    /**
     * Used only as the process-wide "qpid.jms.connectTimeout" system property, which is set before
     * each connection attempt.
     */
    private int connectTimeoutMS = 60000;  // 60 seconds
    /**
     * Used only as the process-wide "qpid.jms.requestTimeout" system property, which is set before
     * each connection attempt.
     */
    private int requestTimeoutMS = 60000;  // 60 seconds
    private boolean traceFrames = false;
    /**
     * Passed to the Service Bus settings; the retry loop in this class runs whatever this flag
     * holds.
     */
    private boolean shouldReconnect = true;
    /**
     * Number of connection attempts, not extra retries. A value of 0 or less skips the loop, and
     * the call fails at once with a generic JMSException.
     */
    private int maxReconnectAttempts = 5;
    /**
     * Pause in milliseconds between connection attempts, used only by the retry loop.
     */
    private int reconnectDelay = 5000;  // 5 seconds
    
    // The actual delegate connection factory
    private volatile ServiceBusJmsConnectionFactory delegate;
    /**
     * Serialises the first build of the real factory. Together with the volatile field, it lets
     * concurrent first callers share a single instance.
     */
    private final ReentrantLock initLock = new ReentrantLock();
    
    /**
     * Logs the class loaders of this class and of the JMS API, so a mismatch between them can be
     * spotted when JMS classes come from different loaders.
     */
    public AzureServiceBusConnectionFactoryWrapper() {
        System.out.println("AzureServiceBusConnectionFactoryWrapper - Pure JMS 2.0 Implementation");
        System.out.println("ClassLoader: " + this.getClass().getClassLoader());
        System.out.println("JMS API ClassLoader: " + ConnectionFactory.class.getClassLoader());
    }
    
    // Configuration setters
    public void setConnectionString(String connectionString) {
        // Logs only whether a value was given, never the string itself, so the shared key stays
        // out of the output.
        System.out.println("Setting connectionString for JMS 2.0: " + (connectionString != null ? "PROVIDED" : "NULL"));
        this.connectionString = connectionString;
        
        // Validate connection string format
        if (connectionString != null) {
            // The field is already assigned when this runs, so a rejected value stays stored even
            // though the setter throws. Passing null skips the check and clears the string.
            validateConnectionString(connectionString);
        }
    }
    
    public void setConnectionIdleTimeoutMS(int connectionIdleTimeoutMS) {
        this.connectionIdleTimeoutMS = connectionIdleTimeoutMS;
    }
    
    public void setConnectTimeoutMS(int connectTimeoutMS) {
        this.connectTimeoutMS = connectTimeoutMS;
    }
    
    public void setRequestTimeoutMS(int requestTimeoutMS) {
        this.requestTimeoutMS = requestTimeoutMS;
    }
    
    public void setTraceFrames(boolean traceFrames) {
        this.traceFrames = traceFrames;
    }
    
    public void setShouldReconnect(boolean shouldReconnect) {
        this.shouldReconnect = shouldReconnect;
    }
    
    public void setMaxReconnectAttempts(int maxReconnectAttempts) {
        this.maxReconnectAttempts = maxReconnectAttempts;
    }
    
    public void setReconnectDelay(int reconnectDelay) {
        this.reconnectDelay = reconnectDelay;
    }
    
    /**
     * Validate connection string format
     */
    private void validateConnectionString(String connectionString) {
        System.out.println("Validating JMS 2.0 connection string format...");
        
        boolean hasEndpoint = connectionString.contains("Endpoint=");
        boolean hasKeyName = connectionString.contains("SharedAccessKeyName=");
        boolean hasKey = connectionString.contains("SharedAccessKey=");
        
        System.out.println("JMS 2.0 connection string validation:");
        System.out.println("  - Contains Endpoint: " + (hasEndpoint ? "YES" : "NO"));
        System.out.println("  - Contains SharedAccessKeyName: " + (hasKeyName ? "YES" : "NO"));
        System.out.println("  - Contains SharedAccessKey: " + (hasKey ? "YES" : "NO"));
        
        if (!hasEndpoint || !hasKeyName || !hasKey) {
            throw new IllegalArgumentException("JMS 2.0 connection string must contain Endpoint, SharedAccessKeyName, and SharedAccessKey");
        }
        
        System.out.println("JMS 2.0 connection string format validation passed");
    }
    
    /**
     * Lazy initialization of the delegate connection factory
     */
    private ServiceBusJmsConnectionFactory getDelegate() {
        // Double-checked locking. The outer check keeps the lock off the common path once the
        // factory exists. The inner check stops a second thread that was waiting on the lock from
        // building it again.
        if (delegate == null) {
            initLock.lock();
            try {
                if (delegate == null) {
                    System.out.println("Initializing ServiceBusJmsConnectionFactory for JMS 2.0...");
                    
                    // A missing connection string surfaces here, on first use, not at
                    // configuration time. The catch below wraps it like any other failure.
                    if (connectionString == null) {
                        throw new IllegalStateException("Connection string must be configured for JMS 2.0");
                    }
                    
                    // Create settings from the configured properties
                    ServiceBusJmsConnectionFactorySettings settings = new ServiceBusJmsConnectionFactorySettings();
                    // Only the idle timeout, trace and reconnect flags go into the settings
                    // object. The timeouts and retry values are just logged.
                    settings.setConnectionIdleTimeoutMS(connectionIdleTimeoutMS);
                    settings.setTraceFrames(traceFrames);
                    settings.setShouldReconnect(shouldReconnect);
                    
                    System.out.println("JMS 2.0 connection settings:");
                    System.out.println("  - connectionIdleTimeoutMS: " + connectionIdleTimeoutMS);
                    System.out.println("  - connectTimeoutMS: " + connectTimeoutMS);
                    System.out.println("  - requestTimeoutMS: " + requestTimeoutMS);
                    System.out.println("  - traceFrames: " + traceFrames);
                    System.out.println("  - shouldReconnect: " + shouldReconnect);
                    System.out.println("  - maxReconnectAttempts: " + maxReconnectAttempts);
                    System.out.println("  - reconnectDelay: " + reconnectDelay);
                    
                    // Create delegate with connection string and settings
                    delegate = new ServiceBusJmsConnectionFactory(connectionString, settings);
                    
                    System.out.println("ServiceBusJmsConnectionFactory initialized for JMS 2.0");
                }
            } catch (Exception e) {
                // Any failure is rethrown as a RuntimeException and the factory stays null, so the
                // next call tries to build it again. The finally block always releases the lock.
                System.err.println("Failed to initialize JMS 2.0 ServiceBusJmsConnectionFactory: " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("JMS 2.0 connection factory initialization failed", e);
            } finally {
                initLock.unlock();
            }
        }
        
        // Once built, the factory is reused, so setter calls after the first connection or context
        // no longer affect it.
        return delegate;
    }
    
    // JMS ConnectionFactory implementation - delegate to actual factory
    
    @Override
    public Connection createConnection() throws JMSException {
        // Every connection goes through the retry loop, so this call can block for several
        // attempts plus the delays between them.
        System.out.println("Creating JMS 2.0 Connection with connection string authentication...");
        return createConnectionWithRetry();
    }
    
    /**
     * The credentials are discarded; authentication comes only from the configured connection
     * string.
     */
    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        System.out.println("Creating JMS 2.0 Connection (ignoring username/password, using connection string)...");
        return createConnection();
    }
    
    // JMS 2.0 context methods
    
    @Override
    public JMSContext createContext() throws JMSRuntimeException {
        // Unlike connections, contexts get one attempt with no retry and no exception listener.
        System.out.println("Creating JMS 2.0 Context with connection string authentication...");
        
        try {
            JMSContext context = getDelegate().createContext();
            System.out.println("JMS 2.0 Context created successfully: " + context.getClass().getName());
            return context;
        } catch (Exception e) {
            System.err.println("Failed to create JMS 2.0 Context: " + e.getMessage());
            e.printStackTrace();
            // Any failure, including a failed factory build, becomes an unchecked
            // JMSRuntimeException with a null error code and the original as its cause.
            throw new JMSRuntimeException("Failed to create JMS 2.0 Context: " + e.getMessage(), null, e);
        }
    }
    
    /**
     * Credentials are ignored, as with connections; this delegates to the no-argument context
     * method.
     */
    @Override
    public JMSContext createContext(String userName, String password) throws JMSRuntimeException {
        System.out.println("Creating JMS 2.0 Context (ignoring username/password, using connection string)...");
        return createContext();
    }
    
    /**
     * Drops the credentials but keeps the session mode.
     */
    @Override
    public JMSContext createContext(String userName, String password, int sessionMode) throws JMSRuntimeException {
        System.out.println("Creating JMS 2.0 Context with session mode (ignoring username/password, using connection string)...");
        return createContext(sessionMode);
    }
    
    /**
     * The session mode is passed unchanged to the real factory; the label below is only for
     * logging.
     */
    @Override
    public JMSContext createContext(int sessionMode) throws JMSRuntimeException {
        System.out.println("Creating JMS 2.0 Context with session mode: " + getSessionModeString(sessionMode));
        
        try {
            JMSContext context = getDelegate().createContext(sessionMode);
            System.out.println("JMS 2.0 Context created successfully with session mode: " + getSessionModeString(sessionMode));
            return context;
        } catch (Exception e) {
            System.err.println("Failed to create JMS 2.0 Context with session mode: " + e.getMessage());
            e.printStackTrace();
            throw new JMSRuntimeException("Failed to create JMS 2.0 Context with session mode: " + e.getMessage(), null, e);
        }
    }
    
    /**
     * Maps the four JMSContext session constants to names for the log. Any other value, such as 7,
     * becomes "UNKNOWN(7)".
     */
    private String getSessionModeString(int sessionMode) {
        switch (sessionMode) {
            case JMSContext.SESSION_TRANSACTED:
                return "SESSION_TRANSACTED";
            case JMSContext.AUTO_ACKNOWLEDGE:
                return "AUTO_ACKNOWLEDGE";
            case JMSContext.CLIENT_ACKNOWLEDGE:
                return "CLIENT_ACKNOWLEDGE";
            case JMSContext.DUPS_OK_ACKNOWLEDGE:
                return "DUPS_OK_ACKNOWLEDGE";
            default:
                return "UNKNOWN(" + sessionMode + ")";
        }
    }
    
    /**
     * Create connection with retry logic
     */
    private Connection createConnectionWithRetry() throws JMSException {
        // Each pass builds, wires up and starts a connection, and only a started connection is
        // returned. With the defaults of 5 attempts and 5000 ms, a run where every attempt fails
        // sleeps four times, about 20 seconds, plus the time the attempts themselves take.
        System.out.println("Creating Azure Service Bus JMS 2.0 connection with retry logic...");
        
        JMSException lastException = null;
        
        for (int attempt = 1; attempt <= maxReconnectAttempts; attempt++) {
            try {
                System.out.println("JMS 2.0 connection attempt " + attempt + " of " + maxReconnectAttempts);
                
                // Set system properties before creating connection
                System.setProperty("qpid.jms.connectTimeout", String.valueOf(connectTimeoutMS));
                // These properties are JVM-wide and are rewritten on every attempt, so they also
                // reach any other Qpid JMS client in the same process.
                System.setProperty("qpid.jms.requestTimeout", String.valueOf(requestTimeoutMS));
                
                // Create the connection using delegate
                Connection connection = getDelegate().createConnection();
                try {
                    // Set up exception listener using JMS 2.0 compatible handler
                    connection.setExceptionListener(new JMS20ConnectionExceptionHandler());
                    
                    // Test the connection by starting it
                    System.out.println("Testing JMS 2.0 connection by starting it...");
                    // Starting the connection makes a failed start count as a failed attempt, so it
                    // gets retried. A connection that was created but failed to start is closed
                    // before the next attempt.
                    connection.start();
                } catch (JMSException | RuntimeException e) {
                    // A failure while closing is attached to the original exception rather than
                    // replacing it. The rethrow sends JMSException to the first handler below and
                    // RuntimeException to the general one.
                    try { connection.close(); } catch (JMSException closeFailure) { e.addSuppressed(closeFailure); }
                    throw e;
                }
                
                System.out.println("Azure Service Bus JMS 2.0 connection created successfully");
                System.out.println("Connection class: " + connection.getClass().getName());
                System.out.println("Connection classloader: " + connection.getClass().getClassLoader());
                return connection;
                
            } catch (JMSException e) {
                // Kept so the caller sees the most recent JMS failure, not a generic message, once
                // attempts run out.
                lastException = e;
                System.err.println("JMS 2.0 connection attempt " + attempt + " failed: " + e.getMessage());
                
                // Handle InterruptedException specifically
                if (e.getCause() instanceof InterruptedException) {
                    System.err.println("Connection interrupted - possible timeout or thread interruption");
                }
                
                // Check if this is an authentication error (don't retry these)
                if (isAuthenticationError(e)) {
                    System.err.println("Authentication failed - check connection string");
                    // An authentication failure ends the loop at once with the original exception,
                    // with no delay, because a retry with the same connection string would get the
                    // same answer.
                    throw e; // Don't retry authentication errors
                }
                
                // If not the last attempt, wait before retrying
                if (attempt < maxReconnectAttempts) {
                    System.out.println("Waiting " + reconnectDelay + "ms before retry...");
                    try {
                        Thread.sleep(reconnectDelay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before giving up, so callers further up can
                        // still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw new JMSException("JMS 2.0 connection retry interrupted: " + ie.getMessage());
                    }
                }
            } catch (Exception e) {
                // Also catches failures from building the real factory, so those are retried too.
                // The replacement JMSException carries only the message text.
                lastException = new JMSException("Unexpected JMS 2.0 connection error: " + e.getMessage());
                System.err.println("Unexpected error on attempt " + attempt + ": " + e.getMessage());
                e.printStackTrace();
                
                if (attempt < maxReconnectAttempts) {
                    System.out.println("Waiting " + reconnectDelay + "ms before retry...");
                    try {
                        Thread.sleep(reconnectDelay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new JMSException("JMS 2.0 connection retry interrupted: " + ie.getMessage());
                    }
                }
            }
        }
        
        // All attempts failed
        System.err.println("All JMS 2.0 connection attempts failed after " + maxReconnectAttempts + " attempts");
        // The fallback is reached only when the loop never ran, that is, when the attempt count is
        // 0 or less.
        throw lastException != null ? lastException : 
              new JMSException("JMS 2.0 connection failed after " + maxReconnectAttempts + " attempts");
    }
    
    /**
     * Check if the exception is authentication-related
     */
    private boolean isAuthenticationError(JMSException e) {
        // Matches lowercased substrings of the message. For example, "AMQP 401 Unauthorized"
        // matches on both "401" and "unauthorized". A message with none of the listed words, or
        // with no message at all, counts as retryable.
        if (e.getMessage() == null) {
            return false;
        }
        
        String message = e.getMessage().toLowerCase();
        return message.contains("unauthorized") || 
               message.contains("401") ||
               message.contains("authentication") ||
               message.contains("access denied") ||
               message.contains("sharedaccesskey");
    }
    
    /**
     * JMS 2.0 Compatible connection exception handler
     */
    private class JMS20ConnectionExceptionHandler implements ExceptionListener {
        
        /**
         * Runs on the thread the provider uses to report problems after the connection was handed
         * out. It only logs; it does not close or rebuild the connection.
         */
        @Override
        public void onException(JMSException exception) {
            System.err.println("=== Azure Service Bus JMS 2.0 Connection Exception ===");
            System.err.println("Timestamp: " + new Date());
            System.err.println("Message: " + exception.getMessage());
            System.err.println("Error Code: " + exception.getErrorCode());
            System.err.println("Thread: " + Thread.currentThread().getName());
            
            // JMS keeps the underlying provider exception in the linked exception, which often
            // holds the real cause.
            if (exception.getLinkedException() != null) {
                System.err.println("Linked Exception: " + exception.getLinkedException().getMessage());
                System.err.println("Linked Exception Type: " + exception.getLinkedException().getClass().getName());
                if (exception.getLinkedException() instanceof InterruptedException) {
                    System.err.println("Connection interrupted - possible timeout issue");
                }
                exception.getLinkedException().printStackTrace();
            }
            
            // Check if this is an authentication issue
            if (isAuthenticationError(exception)) {
                System.err.println("AUTHENTICATION ERROR: Check your Azure Service Bus connection string");
            }
            
            System.err.println("=====================================================");
        }
    }
    
    /**
     * Test the connection (utility method) using JMS 2.0 context methods
     */
    public boolean testConnection() {
        // Reports success as a boolean and never throws for an ordinary exception. It goes through
        // the full retry path, so a failing setup can block for all attempts before returning
        // false.
        Connection connection = null;
        try {
            System.out.println("Testing Azure Service Bus JMS 2.0 connection and context...");
            // The connection returned here is already started by the retry loop.
            connection = createConnection();
            
            // Get connection metadata to verify it's working
            ConnectionMetaData metaData = connection.getMetaData();
            System.out.println("JMS 2.0 Connection test successful!");
            System.out.println("JMS Version: " + metaData.getJMSVersion());
            System.out.println("JMS Provider: " + metaData.getJMSProviderName());
            System.out.println("Provider Version: " + metaData.getProviderVersion());
            
            // Test session creation
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            System.out.println("Session created successfully: " + session.getClass().getName());
            session.close();
            
            // Test JMS 2.0 context creation
            System.out.println("Testing JMS 2.0 Context creation...");
            // The context is created on its own, separate from the connection above. An exception
            // here closes the connection in the catch below.
            JMSContext context = createContext();
            System.out.println("JMS 2.0 Context created successfully: " + context.getClass().getName());
            context.close();
            
            connection.close();
            System.out.println("JMS 2.0 connection and context test completed successfully");
            return true;
        } catch (Exception e) {
            System.err.println("JMS 2.0 connection test failed: " + e.getMessage());
            System.err.println("Exception type: " + e.getClass().getName());
            e.printStackTrace();
            if (connection != null) {
                // A failure during this cleanup close is ignored, so the test failure logged above
                // stays the reported outcome.
                try { connection.close(); } catch (JMSException closeFailure) { }
            }
            return false;
        }
    }
    
    /**
     * Get connection information (for troubleshooting)
     */
    public String getConnectionInfo() {
        // Only reports whether a connection string is set, never its content, so the output can be
        // shared without exposing the key.
        StringBuilder info = new StringBuilder();
        info.append("=== Azure Service Bus JMS 2.0 Configuration ===\n");
        info.append("Wrapper Version: Pure JMS 2.0 Implementation v1.0.0\n");
        info.append("Authentication Method: Connection String (Azure SDK parsing)\n");
        info.append("JMS Version: 2.0\n");
        info.append("Connection String: ").append(connectionString != null ? "SET" : "NOT SET").append("\n");
        info.append("Connection Idle Timeout: ").append(connectionIdleTimeoutMS).append("ms\n");
        info.append("Connect Timeout: ").append(connectTimeoutMS).append("ms\n");
        info.append("Request Timeout: ").append(requestTimeoutMS).append("ms\n");
        info.append("Should Reconnect: ").append(shouldReconnect).append("\n");
        info.append("Max Reconnect Attempts: ").append(maxReconnectAttempts).append("\n");
        info.append("Reconnect Delay: ").append(reconnectDelay).append("ms\n");
        info.append("Trace Frames: ").append(traceFrames).append("\n");
        info.append("ClassLoader: ").append(this.getClass().getClassLoader()).append("\n");
        info.append("JMS API ClassLoader: ").append(ConnectionFactory.class.getClassLoader()).append("\n");
        info.append("================================================\n");
        return info.toString();
    }
    
    /**
     * Get version information
     */
    public String getVersion() {
        // A fixed string; it is not derived from any build metadata.
        return "AzureServiceBusConnectionFactoryWrapper v1.0.0 (Pure JMS 2.0 Implementation)";
    }
}
