package it.brisaro.common.host;

import com.ibm.connector2.cics.ECIConnectionSpec;
import com.ibm.connector2.cics.ECIInteractionSpec;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;

/** This class manages a single server connection.
 */
public class CCIConnection {
    private CCIConnectionFactory CCIconnectionFactory;
    private Connection connection;
    private Interaction interaction;
    private ECIConnectionSpec connectionSpec;
    private ECIInteractionSpec interactionSpec;
    private LocalTransaction localTransaction;
    private boolean useLocalTransaction;
    private String user, password;

    // Application interface methods.

    // Constructor is protected: use CCIConnectionFactory.getConnection
    protected CCIConnection(CCIConnectionFactory CCIconnectionFactory, String user, String password) throws ResourceException {
        this.CCIconnectionFactory = CCIconnectionFactory;
        this.user = user;
        this.password = password;
        try {
            // Credentials are used only when both user and password are given; otherwise the
            // connection falls back to the factory's default sign-on.
            if (user != null && password != null) {
                connectionSpec = new ECIConnectionSpec(user, password);
                connection = CCIconnectionFactory.getConnectionFactory().getConnection(connectionSpec);
            } else {
                connectionSpec = null;
                connection = CCIconnectionFactory.getConnectionFactory().getConnection();
            }
            // Interaction, interaction spec and local transaction are created once per connection
            // and reused by every execute and transaction call.
            interaction = connection.createInteraction();
            interactionSpec = new ECIInteractionSpec();
            localTransaction = connection.getLocalTransaction();
            // No local transaction is active until begin is called, so close will not roll back a
            // fresh connection.
            useLocalTransaction = false;
        } catch (ResourceException e) {
            // What was opened before the failure is closed, since the caller gets no connection to
            // close.
            try {
                close();
            } catch (ResourceException closeException) {}
            // The message carries toString, which shows only the first character of the password.
            throw new ResourceException("CCIConnection: " + toString() + ": " + e.getMessage());
        }
    }
    
    /** Closes connection.
     * If a local transaction is active, it is discarded (rolled back).
     * After this method the connection cannot longer be used.
     */
    public void close() throws ResourceException {
        // Any transaction still open at close is rolled back, never committed; call commit first
        // to keep its work.
        if (useLocalTransaction) {
            rollback();
        }
        // Clearing interactionSpec marks the connection closed: execute, begin, commit and
        // rollback then throw IllegalStateException.
        localTransaction = null;
        interactionSpec = null;
        connectionSpec = null;
        // The null checks let close be called more than once without failing.
        if (interaction != null) {
            interaction.close();
            interaction = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /* Executes this request.
     * @param functionName name of CICS program to be executed.
     * @param transactionID CICS transaction identifier to be used.
     * @param timeout execute timeout passed to the interaction spec.
     * @param input <code>CCIRecord</code> object with CICS program's input data.
     * @param output <code>CCIRecord</code> object with CICS program's output data.
     * @return the result of the interaction's execute call.
     * @see CCIRecord
     */
    public boolean execute(String functionName, String transactionID, int timeout, CCIRecord input, CCIRecord output) throws ResourceException {
        // A null interactionSpec means close has already run.
        if (interactionSpec == null) {
            throw new IllegalStateException("CCIConnection(execute): " + toString() + " functionName=" + functionName + " transactionID=" + transactionID + " timeout=" + timeout);
        }
        try {
            interactionSpec.setInteractionVerb(ECIInteractionSpec.SYNC_SEND_RECEIVE);
            interactionSpec.setFunctionName(functionName);
            interactionSpec.setTPNName(transactionID);
            interactionSpec.setExecuteTimeout(timeout);
            // Commarea and reply lengths come from the records, so each record's length must match
            // what the CICS program expects.
            interactionSpec.setCommareaLength(input.length());
            interactionSpec.setReplyLength(output.length());
            return interaction.execute(interactionSpec, input, output);
        } catch (ResourceException e) {
            // The error code parsed from the message is passed on so that callers can test it with
            // isCicsAvailable.
            throw new ResourceException("CCIConnection(execute): " + toString()
                + " functionName="+functionName+" transactionID="+transactionID+" timeout="+timeout + ": " + e.getMessage(),
                getErrorCode(e));
        }
    }

    public boolean execute(String functionName, String transactionID, CCIRecord input, CCIRecord output) throws ResourceException {
        // A timeout of 0 is passed to the interaction spec unchanged.
        return execute(functionName, transactionID, 0, input, output);
    }
    
    /* Executes this request.
     * @param functionName name of CICS program to be executed.
     * @param transactionID CICS transaction identifier to be used.
     * @param timeout execute timeout passed to the interaction spec.
     * @param inout <code>CCIRecord</code> object with CICS program's input and output data.
     * @return the result of the interaction's execute call.
     * @see CCIRecord
     */
    public boolean execute(String functionName, String transactionID, int timeout, CCIRecord inout) throws ResourceException {
        // The same record is sent as commarea and receives the reply, so its input content is
        // overwritten.
        return execute(functionName, transactionID, timeout, inout, inout);
    }

    public boolean execute(String functionName, String transactionID, CCIRecord inout) throws ResourceException {
        return execute(functionName, transactionID, 0, inout, inout);
    }

    /** Starts CICS transaction.
     */
    public void begin() throws ResourceException {
        if (interactionSpec == null) {
            throw new IllegalStateException("CCIConnection(begin): " + toString());
        }
        localTransaction.begin();
        // The flag is set only after begin succeeds; if begin throws, close will not try a
        // rollback.
        useLocalTransaction = true;
    }
    
    /** Commits CICS transaction.
     */
    public void commit() throws ResourceException {
        if (interactionSpec == null) {
            throw new IllegalStateException("CCIConnection(commit): " + toString());
        }
        localTransaction.commit();
        useLocalTransaction = false;
    }
    
    /** Rolls back CICS transaction.
     */
    public void rollback() throws ResourceException {
        if (interactionSpec == null) {
            throw new IllegalStateException("CCIConnection(rollback): " + toString());
        }
        // If rollback throws, useLocalTransaction stays true, and a later close will try again.
        localTransaction.rollback();
        useLocalTransaction = false;
    }

    public CCIConnectionFactory getCCIConnectionFactory() {
        return CCIconnectionFactory;
    }
    
    public boolean isEnabledGlobalTransaction() {
        return false;
    }

    public Connection getConnection() {
        return connection;
    }

    public Interaction getInteraction() {
        return interaction;
    }

    public ECIConnectionSpec getECIConnectionSpec() {
        return connectionSpec;
    }

    public ECIInteractionSpec getECIInteractionSpec() {
        return interactionSpec;
    }

    public LocalTransaction getLocalTransaction() {
        return localTransaction;
    }
    
    public String getUser() {
        return user;
    }
    
    public String getPassword() {
        return password;
    }

    public String toString() {
        if (user != null && password != null) {
            // Only the first character of the password is shown, so this text can go into
            // exception messages and logs.
            return CCIconnectionFactory + " connectionSpec: user=" + user + " password=" + CCIConnectionFactory.dumpPassword(password);
        } else {
            return CCIconnectionFactory.toString();
        }
    }
    
    /** Tests if given error code means that CICS is available.
     * All non-numeric values (like null string)
     * set CICS as available.
     */
    public static boolean isCicsAvailable(ResourceException resourceException) {
        try {
            // A null or non-numeric error code throws NumberFormatException and the method returns
            // true.
            int rc = Integer.parseInt(resourceException.getErrorCode());
            // ECI return codes meaning CICS is not reachable
            switch (rc) {
            // Return codes -6, -4 and -3 are the only ones treated as CICS not reachable; every
            // other code counts as available.
            case -6:
            case -4:
            case -3:
               return false;
            }
        } catch (NumberFormatException e) {}
        return true;
    }

    // Private methods.
    
    private static String getErrorCode(Exception exception) {
        String msg = exception.getMessage();
        // The search ignores case, but the offset 11 is the length of "error code:", so the text
        // after the colon is returned, trimmed.
        int pos = msg == null ? -1 : msg.toLowerCase().indexOf("error code:");
        if (pos < 0) {
            // With no message or no "error code:" marker the exception gets a null code, which
            // isCicsAvailable treats as available.
            return null;
        } else {
            return msg.substring(pos+11).trim();
        }
    }
}
