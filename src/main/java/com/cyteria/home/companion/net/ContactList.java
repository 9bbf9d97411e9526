/*
 * Concrete list of ContactInfo, used as the class that contact replies are parsed into.
 */
package com.cyteria.home.companion.net;

import com.cyteria.home.companion.data.ContactInfo;

import java.util.ArrayList;

public class ContactList extends ArrayList<ContactInfo> {
}
