package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocationObserver {
	
	private RciServer server;
	
	/** Constructor. */
	LocationObserver(RciServer server) {
		this.server = server;
	}

	/**
	 * Send notification about error in location fetching.<pre>
	 * {@code
	{
	"jsonrpc": "2.0",
	"method": "locationError",
	"params": {
		"error": "ERROR CODE",
		"extra": "EXTRA ERROR INFO"
		}
	}
	}</pre>
	 * @param error see {@link ErrorCode}
	 * @param extra Information about error.
	 */
	public final void notifyError(int error, String extra) {
		try {
			Map params = new HashMap();
			params.put("error", ErrorCode.getName(error));
			params.put("extra", extra);
			JSONRPC2Notification rpcNotification = new JSONRPC2Notification("locationError", params);
			server.send(rpcNotification.toString());
		} catch (Exception ex) {
		}
	}

	/**
	 * Send notification about location information fetched.
	 *
	{
  "jsonrpc": "2.0",
  "method": "locationResults",
  "params": {
		"locations": [		// Array of LocationObj 
			{
			"userId": "USER,"
			"username": "USERNAME,"
			"customer": "CUSTOMER,"
			
			"gids": [12],
			"latitude": 0.523,	// This is provided only if the value is valid
			"longitude": 0.523,	// This is provided only if the value is valid
			"altitude": 0.523,	// This is provided only if the value is valid
			"heading": 123,		// This is provided only if the value is valid
			"speed": 123, 		// This is provided only if the value is valid
			"accuracy": 123,	// This is provided only if the value is valid
			"timestamp": 123	// This is provided only if > 0
			},
			... multiple locationObjs here ...
			]
		}
	}
	*/
	public final void notifyResults(HashMap results) {
		try {
			ArrayList locations = new ArrayList();
			Set ids = results.keySet();
			for (Iterator itr = ids.iterator(); itr.hasNext();) {
				Integer userId = (Integer) itr.next();
				NamedLocationInfo info = (NamedLocationInfo) results.get(userId);
				assert info != null;
				Map obj = new HashMap();
				obj.put("userId", info.userId);
				obj.put("username", info.username);
				
				obj.put("customer", info.customer);
				obj.put("gids", info.gids);

					if((info.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) {
						obj.put("latitude", info.latitude);
					}
					if((info.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE) {
						obj.put("longitude", info.longitude);
					}
					if((info.valid & LocationInfo.IS_VALID_ALTITUDE) == LocationInfo.IS_VALID_ALTITUDE) {
						obj.put("altitude", info.altitude);
					}
					if((info.valid & LocationInfo.IS_VALID_HEADING) == LocationInfo.IS_VALID_HEADING) {
						obj.put("heading", info.heading);
					}
					if((info.valid & LocationInfo.IS_VALID_SPEED) == LocationInfo.IS_VALID_SPEED) {
						obj.put("speed", info.speed);
					}
					if((info.valid & LocationInfo.IS_VALID_ACCURACY) == LocationInfo.IS_VALID_ACCURACY) {
						obj.put("accuracy", info.accuracy);
					}
				if(info.timestamp > 0) {
					obj.put("timestamp", info.timestamp);
				}
				locations.add(obj);
			}
			Map params = new HashMap();
			params.put("locations", locations);
			JSONRPC2Notification rpcNotification = new JSONRPC2Notification("locationResults", params);
			server.send(rpcNotification.toString());
		} catch (Exception ex) {
		}
	}


}
