/*
 * Base of parsed replies. Subclasses fill themselves from raw data in parseData, and getInstance
 * builds one by reflection through a no-argument constructor.
 */
package com.tortemex.selfdriving.model.item;

import com.tortemex.selfdriving.model.ParseDataException;

import java.io.Serializable;

/**
 * The parsed reply of a request.
 */
public abstract class AbstractRequestItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A new item of the class, or null when it can't be made. */
    public static AbstractRequestItem getInstance(Class<? extends AbstractRequestItem> clazz) {
        try {
            // An abstract class, or one without an accessible no-argument constructor, gives null,
            // so callers must check.
            return clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public abstract void parseData(Object data) throws ParseDataException;
}
