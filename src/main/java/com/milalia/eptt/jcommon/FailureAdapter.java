/*
 * Gson deserializer that builds a WebserviceFailureResponse.Failure from a JSON object by reading
 * an integer code and then either a details object with param and value strings or a plain details
 * string.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.lang.reflect.Type;

public class FailureAdapter implements JsonDeserializer<WebserviceFailureResponse.Failure> {
	
	@Override
	public WebserviceFailureResponse.Failure deserialize(JsonElement jep, Type type,
			JsonDeserializationContext context) {
		
		JsonObject jo = null;
		// A null element yields a Failure with default fields rather than null.
		if (jep != null) {
			jo = jep.getAsJsonObject();
		}
		WebserviceFailureResponse.Failure f = new WebserviceFailureResponse.Failure();

		Debug.debug0(2, "LIP: Failure deserialize: " + type);
		
		try {
			if (jo != null) {
				JsonElement je = jo.get("code");
				if (je != null) {
					if (je.isJsonPrimitive()) {
						// A code that cannot be read as an int throws, and the catch below then
						// makes the method return null instead of a partial Failure.
						int code = je.getAsInt();
						f.code = code;
					}
				}

				je = jo.get("details");
				if (je != null) {
					if (je.isJsonObject()) {
						JsonObject details = je.getAsJsonObject();
						JsonElement param = details.get("param");
						JsonElement value = details.get("value");
						// Both keys must be present; if either one is missing, details stays
						// unset.
						if (param != null && value != null) {
							String sp = param.getAsString();
							String sv = value.getAsString();
							f.details = new WebserviceFailureResponse.Details(sp, sv);
						}
					} else if (je.isJsonPrimitive()) {
						f.detailString = je.getAsString();
					}
				}
			}
		} catch(Exception e) {
			Debug.debug0(2, "LIP: Fail Failure deserialize: " + e);
			f = null;
		}
		
		return f;
	}
}
