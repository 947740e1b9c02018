package com.cyderix.common.db.table;

/**
 * <p>
 * This class mapping a property with the id column.
 * </p>
 */
public class Id extends Property {

}
