/*
 * An ArrayList of TcType items that is itself a TcType, so groups can nest.
 */
package com.cyderix.common.entlty;

import java.util.ArrayList;
import java.util.Collection;

public class TcGroup<T extends TcType> extends ArrayList<T> implements TcType {

	public TcGroup(){
		super();
	}
	
	public TcGroup(Collection<T> collection) {
		super(collection);
	}
	
}
