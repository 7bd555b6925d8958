/*
 * Stand-in for IBM's CICS ECI resource adapter: a synchronous call of a program of the region,
 * with the input record as commarea and the reply read into the output record.
 */
package com.ibm.connector2.cics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.Streamable;

public class ECIInteraction implements Interaction {
    private final ECIConnection connection;

    ECIInteraction(ECIConnection connection) {
        this.connection = connection;
    }

    public boolean execute(InteractionSpec interactionSpec, Record input, Record output) throws ResourceException {
        ECIInteractionSpec spec = (ECIInteractionSpec) interactionSpec;
        ECIManagedConnectionFactory factory = connection.managedConnectionFactory;
        PrintWriter log = factory.getLogWriter();
        if (factory.getTraceLevel() > 0 && log != null) {
            log.println("ECI server=" + factory.getServerName() + " program=" + spec.getFunctionName()
                + " tpn=" + spec.getTPNName() + " commarea=" + spec.getCommareaLength() + " reply=" + spec.getReplyLength());
            log.flush();
        }
        try {
            ByteArrayOutputStream commarea = new ByteArrayOutputStream();
            ((Streamable) input).write(commarea);
            // The program runs in this JVM on the Region looked up by the factory's server name.
            // Any gateway address or port passed to the factory is ignored, where the real adapter
            // connects through that gateway.
            byte[] reply = connection.region().run(spec.getFunctionName(),
                Arrays.copyOf(commarea.toByteArray(), spec.getCommareaLength()),
                connection.userName, connection.password, spec.getExecuteTimeout());
            ((Streamable) output).read(new ByteArrayInputStream(Arrays.copyOf(reply, spec.getReplyLength())));
            return true;
        } catch (IOException e) {
            throw new ResourceException(e.toString());
        }
    }

    public Record execute(InteractionSpec interactionSpec, Record input) throws ResourceException {
        throw new NotSupportedException("execute without output record");
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
    }

    public ResourceWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }
}
