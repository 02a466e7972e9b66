/*
 * ORM helper bound to one entity: queries, loads, new rows and saves go through the host's
 * service helpers under that entity's name.
 */
package kd.tdc.tsm.business.infra.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each instance is bound to the one entity name given at construction. Queries, loads and new rows
 * pass that name to the host helpers, while save passes only the rows.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * selectFields is a comma-separated property list such as "skill,relation_type,mark_reason".
     * All matching rows are loaded.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /**
     * Loads every match and keeps the first in the order load returned them. No match gives null.
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] dys = query(selectFields, filters);
        return dys.length == 0 ? null : dys[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    /**
     * A QFilter argument picks the QFilter overload, because it is more specific than Object, so
     * only other key values reach this id filter.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter("id", QCP.equals, pk));
    }

    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public void save(DynamicObject[] dys) {
        SaveServiceHelper.save(dys);
    }

    public void saveOne(DynamicObject dy) {
        save(new DynamicObject[]{dy});
    }

    /**
     * Asks QueryServiceHelper.exists instead of loading rows.
     */
    public boolean isExists(QFilter filter) {
        return QueryServiceHelper.exists(entityName, new QFilter[]{filter});
    }
}
