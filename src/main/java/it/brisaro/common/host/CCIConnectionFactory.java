/*
 * Wraps a JCA CCI ConnectionFactory for a CICS ECI server, built in one of two ways: by
 * configuring an ECIManagedConnectionFactory from gateway, port, server name and optional
 * credentials, or by a JNDI lookup of a resource name. The static getECIConnectionFactory
 * overloads create the instance through a private constructor, then store the built or looked-up
 * factory with setConnectionFactory; the shorter overloads fill in debug off and the local gateway
 * defaults. getConnection hands this instance to CCIConnection, which opens its own connection
 * through getConnectionFactory. toString describes either the gateway settings or the resource
 * name, masking the password.
 */
package it.brisaro.common.host;

import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ResourceAdapterMetaData;

/** Factory for CCI connections with a CICS server.
 */
public class CCIConnectionFactory implements Serializable {
    public final static int ECI_CONNECTION_FACTORY_TYPE = 1;

    /**
     * Gateway URL and port used by the overloads that take no gateway; they are passed unchanged
     * to the managed factory.
     */
    private final static String LOCAL_GATEWAY = "local:";
    private final static int LOCAL_GATEWAY_PORT = 0;
    
    /**
     * Every factory method shown sets this to ECI_CONNECTION_FACTORY_TYPE.
     */
    private int type;
    private String gateway;
    private int gatewayPort;
    private String cics;
    private String user, password;

    /**
     * Non-null only for instances built by JNDI lookup; toString uses it to choose between the
     * resource and the gateway description.
     */
    private String resource;
    private ConnectionFactory connectionFactory;

    // Constructor is private: use getECIConnectionFactory in application interface.
    private CCIConnectionFactory(int type, String gateway, int gatewayPort, String cics, String user, String password) {
        this.type = type;
        this.gateway = gateway;
        this.gatewayPort = gatewayPort;
        this.cics = cics;
        this.user = user;
        this.password = password;
        resource = null;
   }

    // Constructor is private: use getECIConnectionFactory in application interface.
    private CCIConnectionFactory(int type, String resource) {
        // Gateway, port, server name and credentials keep their default null or zero here, so
        // their getters return nothing useful for JNDI-built instances.
        this.type = type;
        this.resource = resource;
    }

    /** Gets CICS ECI connection factory.
     */
    public static CCIConnectionFactory getECIConnectionFactory(boolean debug, String gateway, int gatewayPort,
        String cics, String user, String password) throws ResourceException {
        // Created before the try so the error message can describe the settings; connectionFactory
        // is still null then, so toString adds no adapter prefix.
        CCIConnectionFactory instance = new CCIConnectionFactory(ECI_CONNECTION_FACTORY_TYPE, gateway, gatewayPort, cics, user, password);
        try {
            ECIManagedConnectionFactory mcf = new ECIManagedConnectionFactory();
            mcf.setConnectionURL(gateway);
            mcf.setPortNumber(String.valueOf(gatewayPort));
            mcf.setServerName(cics);
            // Credentials are applied only when both are present; a user without a password, or
            // the reverse, is ignored, the same rule CCIConnection and toString follow.
            if (user != null && password != null) {
                mcf.setUserName(user);
                mcf.setPassword(password);
            }
            if (debug) {
                // With debug, tracing at level 3 is written to standard output; otherwise tracing
                // is 0 and no log writer is set.
                mcf.setTraceLevel(new Integer(3));
                mcf.setLogWriter(new PrintWriter(System.out));
            } else {
                mcf.setTraceLevel(new Integer(0));
                mcf.setLogWriter(null);
            }
            // createConnectionFactory returns Object; a ClassCastException from this cast is not
            // caught here, so it propagates unwrapped.
            instance.setConnectionFactory((ConnectionFactory)mcf.createConnectionFactory());
            return instance;
        } catch (ResourceException e) {
            throw new ResourceException("CCIConnectionFactory(getECIConnectionFactory): " + instance + ": " + e.getMessage());
        }
    }

    public static CCIConnectionFactory getECIConnectionFactory(String gateway, int gatewayPort,
        String cics, String user, String password) throws ResourceException {
        return getECIConnectionFactory(false, gateway, gatewayPort, cics, user, password);
    }

    public static CCIConnectionFactory getECIConnectionFactory(boolean debug, String cics, String user, String password) throws ResourceException {
        return getECIConnectionFactory(debug, LOCAL_GATEWAY, LOCAL_GATEWAY_PORT, cics, user, password);
    }
    
    public static CCIConnectionFactory getECIConnectionFactory(String cics, String user, String password) throws ResourceException {
    	return getECIConnectionFactory(false, LOCAL_GATEWAY, LOCAL_GATEWAY_PORT, cics, user, password);
    }
    
    /** Gets CICS ECI connection factory.
     */
    public static CCIConnectionFactory getECIConnectionFactory(String resource) throws ResourceException {
        CCIConnectionFactory instance = new CCIConnectionFactory(ECI_CONNECTION_FACTORY_TYPE, resource);
        try {
            InitialContext initialContext = new InitialContext();
            try {
                // Only a NamingException is converted below; a looked-up object that is not a
                // ConnectionFactory fails with an unwrapped ClassCastException.
                instance.setConnectionFactory((ConnectionFactory)initialContext.lookup(resource));
            } finally {
                // The context is closed whether the lookup succeeds or throws.
                initialContext.close();
            }
            return instance;
        } catch (NamingException e) {
            throw new ResourceException("CCIConnectionFactory(getECIConnectionFactory): " + instance + ": " + e.getMessage());
        }
    }

    public int getType() {
        return type;
    }

    public String getGateway() {
        return gateway;
    }
    
    public int getGatewayPort() {
        return gatewayPort;
    }
    
    public String getCICS() {
        return cics;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
    
    public String getResource() {
        return resource;
    }

    protected void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /** Gets a new connection.
     */
    public CCIConnection getConnection(String user, String password) throws ResourceException {
        // Each call opens a new server connection that the caller must close. These credentials
        // are independent of the factory's own; if either is null, the connection is opened
        // without a connection spec.
        return new CCIConnection(this, user, password);
    }

    public CCIConnection getConnection() throws ResourceException {
        return new CCIConnection(this, null, null);
    }
    
    public String toString() {
        String adapterID;
        // No adapter prefix while the factory is not yet set, as in the error messages raised
        // during construction.
        if (connectionFactory == null) {
            adapterID = "";
        } else {
            try {
                ResourceAdapterMetaData adapterMetaData = connectionFactory.getMetaData();
                adapterID = adapterMetaData.getAdapterName() + " " + adapterMetaData.getAdapterVersion() + ": ";
            } catch (ResourceException e) {
                // When the metadata cannot be read, the marker is printed without the ": "
                // separator.
                adapterID = "???";
            }
        }
        if (resource == null) {
            if (user != null && password != null) {
                return adapterID + "gateway=" + gateway + ":" + gatewayPort + " CICS=" + cics +
                   " user=" + user + " password=" + dumpPassword(password);
            } else {
                return adapterID + "gateway=" + gateway + ":" + gatewayPort + " CICS=" + cics;
            }
        } else {
            return adapterID + "resource=" + resource;
        }
    }

    /**
     * Shows only the first character, so "abc" becomes "a...", while null or an empty string gives
     * an empty result.
     */
    public static String dumpPassword(String password) {
        if (password == null || password.length() <= 0) {
            return "";
        } else {
            return password.charAt(0) + "...";
        }
    }
}
