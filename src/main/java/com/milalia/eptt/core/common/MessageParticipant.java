/*
 * Serializable identity of a message sender or receiver: uid, username, first and last name, and
 * customer.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

public class MessageParticipant implements Serializable{

    private static final long serialVersionUID = 6687739229138017816L;
    public int uid;
    public String username;
    public String first;
    public String last;
    public String customer;
}
