package com.cyderix.common.entlty;

import android.os.Parcelable;

/**
 * Base class of single parcelable entity units.
 * 
 */
public abstract class TcUnit implements TcType, Parcelable{

}
