/* Stand-in for jME Physics 2's com.jmex.physics.contact.ContactCallback: told of each contact before it is used. */
package com.jmex.physics.contact;

public interface ContactCallback {
    /** @return true when the callback has dealt with the contact */
    boolean adjustContact(PendingContact contact);
}
