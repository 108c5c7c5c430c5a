// Stand-in for the host framework's static data access (see the README): the persistence bean's work.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.zoho.mickey.bean.BeanHelper;

public class DataAccess {

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return BeanHelper.getPersistenceBean().add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return BeanHelper.getPersistenceBean().update(dataObject);
    }

    public static void delete(Row row) throws DataAccessException {
        BeanHelper.getPersistenceBean().delete(row);
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return BeanHelper.getPersistenceBean().get(table, criteria);
    }
}
