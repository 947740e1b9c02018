package com.cyderix.shou.entlty;

public class TcCity extends TcProvince {

}
