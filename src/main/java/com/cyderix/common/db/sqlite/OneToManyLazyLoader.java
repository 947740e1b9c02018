package com.cyderix.common.db.sqlite;

import com.cyderix.common.MarsDb;

import java.util.ArrayList;
import java.util.List;

/**
 * one to many lazy loader.
 * 
 * <p>
 * the list is loaded from db the first time getList() is called.
 * 
 * @param <O>
 *            owner entity type.
 * @param <M>
 *            list item entity type.
 */
public class OneToManyLazyLoader<O, M> {

    List<M> entities;
    O ownerEntity;
    Class<O> ownerClazz;
    Class<M> listItemClazz;
    MarsDb db;

    /**
     * init with owner entity, classes and db.
     */
    public OneToManyLazyLoader(O ownerEntity, Class<O> ownerClazz, Class<M> listItemclazz, final MarsDb db) {
	super();
	this.ownerEntity = ownerEntity;
	this.ownerClazz = ownerClazz;
	listItemClazz = listItemclazz;
	this.db = db;
    }

    /**
     * get list; lazy loading; cache after first loaded.
     * 
     * @return list if no records, return a new empty ArrayList.
     */
    public List<M> getList() {
	// Loading runs only while entities is null. The result is not assigned here, so it is cached
	// only if setList is called during the load.
	if (entities == null) {
	    db.loadOneToMany(ownerEntity, ownerClazz, listItemClazz);
	}
	// Falls back to an empty list so callers never get null. An empty result is then cached and
	// not loaded again.
	if (entities == null) {
	    entities = new ArrayList<M>();
	}
	return entities;
    }

    /**
     * set value to property.
     */
    public void setList(List<M> value) {
	// Passing null makes the next getList load again.
	entities = value;
    }
}
