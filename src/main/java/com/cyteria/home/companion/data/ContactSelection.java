/*
 * Pairs a contact with a flag saying whether it is selected; both are fixed at construction, since
 * no setter exists.
 */
package com.cyteria.home.companion.data;

public class ContactSelection {

    private ContactInfo contact;

    private boolean selected;

    public ContactSelection(ContactInfo cinfo, boolean isSelected){
        this.contact = cinfo;
        this.selected = isSelected;
    }

    public ContactInfo getContact(){
        return contact;
    }

    public boolean isSelected(){
        return selected;
    }

}
