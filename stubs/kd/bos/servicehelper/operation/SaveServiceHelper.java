/*
 * Stand-in for the host platform's ORM writes: a row with no id gets a new one, a row with an id
 * replaces the stored row of that id.
 */
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0L) {
                row.set("id", NEXT_ID.incrementAndGet());
            }
            BusinessDataServiceHelper.table(row.getEntityName()).put(row.getLong("id"), row.copy());
        }
        return rows;
    }
}
