/*
 * Stand-in for IBM's CICS ECI resource adapter: the CCI connection factory, which also answers
 * the adapter's metadata.
 */
package com.ibm.connector2.cics;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

public class ECIConnectionFactory implements ConnectionFactory, ResourceAdapterMetaData {
    private final ECIManagedConnectionFactory managedConnectionFactory;
    private Reference reference;

    ECIConnectionFactory(ECIManagedConnectionFactory managedConnectionFactory) {
        this.managedConnectionFactory = managedConnectionFactory;
    }

    public Connection getConnection() {
        return new ECIConnection(managedConnectionFactory, null);
    }

    public Connection getConnection(ConnectionSpec connectionSpec) {
        return new ECIConnection(managedConnectionFactory, (ECIConnectionSpec) connectionSpec);
    }

    public RecordFactory getRecordFactory() throws ResourceException {
        throw new NotSupportedException("getRecordFactory");
    }

    public ResourceAdapterMetaData getMetaData() {
        return this;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }

    /**
     * The metadata answers are fixed strings of this stub, not the IBM adapter's real name, vendor
     * and version.
     */
    public String getAdapterName() {
        return "ECI resource adapter stand-in";
    }

    public String getAdapterVersion() {
        return "1.0";
    }

    public String getAdapterVendorName() {
        return "stand-in";
    }

    public String getAdapterShortDescription() {
        return getAdapterName();
    }

    public String getSpecVersion() {
        return "1.7";
    }

    public String[] getInteractionSpecsSupported() {
        return new String[] { ECIInteractionSpec.class.getName() };
    }

    public boolean supportsExecuteWithInputAndOutputRecord() {
        return true;
    }

    public boolean supportsExecuteWithInputRecordOnly() {
        return false;
    }

    public boolean supportsLocalTransactionDemarcation() {
        return true;
    }
}
