package com.cyderix.common.db.table;

/**
 * <p>
 * This class mapping a property with a column; Id is the primary-key kind.
 * </p>
 */
public class Property {

}
