/*
 * Stand-in for IBM's CICS ECI resource adapter: what one call runs (program, transaction id,
 * timeout in milliseconds, commarea and reply lengths).
 */
package com.ibm.connector2.cics;

import javax.resource.cci.InteractionSpec;

public class ECIInteractionSpec implements InteractionSpec {
    private String functionName, tpnName;
    private int executeTimeout, commareaLength, replyLength;

    /** Not used: the stand-in only sends and receives synchronously. */
    public void setInteractionVerb(int interactionVerb) {
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setTPNName(String tpnName) {
        this.tpnName = tpnName;
    }

    public String getTPNName() {
        return tpnName;
    }

    public void setExecuteTimeout(int executeTimeout) {
        this.executeTimeout = executeTimeout;
    }

    public int getExecuteTimeout() {
        return executeTimeout;
    }

    public void setCommareaLength(int commareaLength) {
        this.commareaLength = commareaLength;
    }

    public int getCommareaLength() {
        return commareaLength;
    }

    public void setReplyLength(int replyLength) {
        this.replyLength = replyLength;
    }

    public int getReplyLength() {
        return replyLength;
    }
}
