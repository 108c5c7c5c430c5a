// Stand-in for the host framework's bean helper (see the README): the one persistence bean.
package com.zoho.mickey.bean;

import com.adventnet.persistence.Persistence;

public class BeanHelper {
    private static final Persistence PERSISTENCE = new Persistence();

    public static Persistence getPersistenceBean() {
        return PERSISTENCE;
    }
}
