/*
 * Turns any subclass instance into JSON using the Gson instance the caller passes in.
 */
package cn.sytarex.apprtc.model;

import com.google.gson.Gson;

public class BaseModel {
	
	public String toJsonString(Gson gson){
		
		return gson.toJson(this);
	}

}
