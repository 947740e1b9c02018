// Stands in for one action of the app's back-end web API (one /api/<Name> or .ashx path of the replacement server).
package com.cyderix.stub;

/** One endpoint of the replacement server: computes the answer from the request and the server's state. */
public interface Endpoint {
	Reply handle(Request req) throws Exception;
}
