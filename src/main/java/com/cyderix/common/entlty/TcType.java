package com.cyderix.common.entlty;

/**
 * It just for cast. The instance of this interface may be the unit of {@link TcUnit}
 * or the group of {@link TcGroup}.
 *
 */
public interface TcType {

}
