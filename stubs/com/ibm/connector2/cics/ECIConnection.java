/*
 * Stand-in for IBM's CICS ECI resource adapter: one connection with the region named by the
 * factory's server name, and its local transaction (one unit of work at a time).
 */
package com.ibm.connector2.cics;

import cics.region.Region;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class ECIConnection implements Connection, LocalTransaction {
    final ECIManagedConnectionFactory managedConnectionFactory;
    // The connection spec's credentials, else the factory's.
    final String userName, password;
    private boolean unitOfWork;

    ECIConnection(ECIManagedConnectionFactory managedConnectionFactory, ECIConnectionSpec connectionSpec) {
        this.managedConnectionFactory = managedConnectionFactory;
        userName = connectionSpec != null ? connectionSpec.getUserName() : managedConnectionFactory.getUserName();
        password = connectionSpec != null ? connectionSpec.getPassword() : managedConnectionFactory.getPassword();
    }

    Region region() throws ResourceException {
        String serverName = managedConnectionFactory.getServerName();
        Region region = Region.named(serverName);
        if (region == null) {
            throw new ResourceException("CICS server " + serverName + " not available", "-3");
        }
        return region;
    }

    public Interaction createInteraction() {
        return new ECIInteraction(this);
    }

    public LocalTransaction getLocalTransaction() {
        return this;
    }

    public ConnectionMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("getMetaData");
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("getResultSetInfo");
    }

    /**
     * This stub's close does nothing, so the connection stays usable afterwards. Under the JCA CCI
     * contract, close ends the application-level handle, and a client must not use it again.
     */
    public void close() {
    }

    public void begin() throws ResourceException {
        if (unitOfWork) {
            throw new ResourceException("unit of work already open");
        }
        unitOfWork = true;
    }

    public void commit() throws ResourceException {
        end(true);
    }

    public void rollback() throws ResourceException {
        end(false);
    }

    private void end(boolean commit) throws ResourceException {
        if (!unitOfWork) {
            throw new ResourceException("no unit of work open");
        }
        // Commit and rollback only record the outcome on the region here. Nothing run inside the
        // unit is undone on rollback, unlike CICS, which backs out recoverable changes.
        region().endUnitOfWork(commit);
        unitOfWork = false;
    }
}
