/*
 * Stand-in for IBM's CICS ECI resource adapter (normally from the CICS Transaction Gateway),
 * written from the calls of it.brisaro.common.host: the factory settings. It reaches the
 * stand-in regions of cics.region in this JVM, not a gateway.
 */
package com.ibm.connector2.cics;

import java.io.PrintWriter;

import javax.resource.ResourceException;

public class ECIManagedConnectionFactory {
    private String serverName;
    private String userName, password;
    private int traceLevel;
    private PrintWriter logWriter;

    /** Not used: the stand-in regions run in this JVM, so no gateway is reached. */
    public void setConnectionURL(String connectionURL) {
    }

    /** Not used, as the connection URL. */
    public void setPortNumber(String portNumber) {
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setTraceLevel(Integer traceLevel) {
        this.traceLevel = traceLevel;
    }

    public int getTraceLevel() {
        return traceLevel;
    }

    public void setLogWriter(PrintWriter logWriter) {
        this.logWriter = logWriter;
    }

    public PrintWriter getLogWriter() {
        return logWriter;
    }

    public Object createConnectionFactory() throws ResourceException {
        return new ECIConnectionFactory(this);
    }
}
