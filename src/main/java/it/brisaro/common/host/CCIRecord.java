package it.brisaro.common.host;

import javax.resource.cci.Record;
import javax.resource.cci.Streamable;

/** This class describes the data exchanged between the client program and the CICS server.
 * @see Record
 * @see Streamable
 */
public interface CCIRecord extends Record, Streamable {
    /** Record length, used as commarea and reply length of the CICS call.
     */
    public int length();
}
