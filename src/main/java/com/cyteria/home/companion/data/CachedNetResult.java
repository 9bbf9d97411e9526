package com.cyteria.home.companion.data;

import com.cyteria.home.companion.Result;
import com.cyteria.home.companion.net.ContactList;

/**
 * Contact list result stamped with its creation time in milliseconds.
 */
public class CachedNetResult extends Result<ContactList> {
    public long createdAt;

    public CachedNetResult(ContactList value){
        super(value);
        createdAt = System.currentTimeMillis();
    }

    public CachedNetResult(Throwable error){
        super(error);
        createdAt = System.currentTimeMillis();
    }

    public boolean isFresh(){
        // Age is in milliseconds, so the window is 3600 ms (3.6 s). Only a result holding a value
        // or an error counts as fresh.
        return System.currentTimeMillis() - createdAt < 3600L && (getValue() != null || getError() != null);
    }
}
