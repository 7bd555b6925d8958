/*
 * Stand-in for IBM's CICS ECI resource adapter: the credentials of one connection.
 */
package com.ibm.connector2.cics;

import javax.resource.cci.ConnectionSpec;

public class ECIConnectionSpec implements ConnectionSpec {
    private final String userName, password;

    public ECIConnectionSpec(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
