/*
 * Turns contact, group and group-member lists into JSON strings and back, both for stored list
 * files and for web-service replies, and packs web-service requests. Each public method first
 * stores the list type in curType, where the list and entry adapters read it to pick concrete
 * classes, and resets it to -1 before returning. Because that is a single field, one instance
 * handles one call at a time. Failure replies are passed to the error listener as they are, and
 * other problems are reported as failure code 32767. List types are numbers: 0 contacts, 1 groups,
 * 3 group members.
 */
package com.milalia.eptt.jcommon.lists;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.FailureAdapter;
import com.milalia.eptt.jcommon.RealJsonParser;

import java.lang.reflect.Type;

import org.apache.commons.text.StringEscapeUtils;

/***
 * Handles serialization and back of JSON for Java/Gson to/from string format these are
 * File and Web service requests
 */
public class ListParser
{
	/**
	 * File format. Its StringAdapter Java-escapes every string on write and unescapes it on read,
	 * so files are only readable through this same instance setup.
	 */
	private Gson gson;
	/**
	 * Web format. It has no string adapter, so strings pass through unchanged, and it adds the
	 * FailureAdapter for the "failure" part of replies.
	 */
	private Gson gsonWeb;

	// Current list type (0 contacts, 1 groups, 3 group members), used by the adapters; -1 when idle
	private int	curType;

	/**
	 * Every failure path calls setFailure on this without a null check, so a listener must be
	 * given.
	 */
	private RealJsonParser.ErrorListener errorListener;

	public ListParser(RealJsonParser.ErrorListener errorListener)
	{
		this.errorListener = errorListener;

		this.gson = new GsonBuilder()
				.registerTypeAdapter(List.class, new ListAdapter())
				.registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
				.registerTypeAdapter(String.class, new StringAdapter())
				.create();

		this.gsonWeb = new GsonBuilder()
				.registerTypeAdapter(List.class, new ListAdapter())
				.registerTypeAdapter(List.Entry.class, new ListEntryAdapter())
				// Adapter for webservice failures
				.registerTypeAdapter(WebserviceFailureResponse.Failure.class, new FailureAdapter())
				.create();
	}

	/*
	 * Web service responses for the list requests: {"auth":{...},"success":{...list},"failure":{...}}
	 */
	public class ListContactsResponse
	{
		/** Authentication part of the response */
		public WebserviceRequest.Authenticator auth;

		/** ContactList success of the WebServiceRequest. */
		public ContactList success;

		/** Failure response from the web server. */
		public WebserviceFailureResponse.Failure failure;
	}

	public class ListGroupsResponse
	{
		/** Authentication part of the response */
		public WebserviceRequest.Authenticator auth;

		/** GroupList success of the WebServiceRequest. */
		public GroupList success;

		/** Failure response from the web server. */
		public WebserviceFailureResponse.Failure failure;
	}

	public class ListGroupMembersResponse
	{
		/** Authentication part of the response */
		public WebserviceRequest.Authenticator auth;

		/** GroupMemberList success of the WebServiceRequest. */
		public GroupMemberList success;

		/** Failure response from the web server. */
		public WebserviceFailureResponse.Failure failure;
	}

	/**
	 * Looks for a failure reply first, then reads the wrapper class for listType and returns its
	 * "success" list. A null response, an unsupported type or a missing success part reports
	 * failure 32767 and returns null.
	 */
	public List parseListResponse(final String response, int listType)
	{
		List list = null;
		final WebserviceFailureResponse.Failure error;

		// Must be set before any fromJson call, because the entry adapter picks the entry class
		// from it.
		this.curType = listType;

		Debug.debug0(32, "LIP: parseListWebResponse: " + listType + ": " + response);

		if (response != null)
		{
			// This also gives a non-null result when the whole response parses to null, as Gson
			// does for empty input, so empty text is treated as a failure.
			if ((error = parseFailureResponse(response)) != null)
			{
				Debug.debug0(32, "LIP: Fail parseListWebResponse: " + listType + ": " + error.code + ", " + error.details + ": " + response);
				this.errorListener.setFailure(error);
				this.curType = -1;
				return null;
			}
			switch (listType)
			{
				case 0:
					list = parseListContactsResponse(response);
					break;
				case 1:
					list = parseListGroupsResponse(response);
					break;
				case 3:
					list = parseListGroupMembersResponse(response);
					break;
				default:
					this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
			}
			// Only the supported types are checked here, so an unsupported type such as 2 is
			// reported once, by the default case, and not twice.
			if ((list == null) && ((listType == 0) || (listType == 1) || (listType == 3)))
				this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
		} else {
            this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }

		this.curType = -1;

		return list;
	}

	/**
	 * Reads a stored list. ListAdapter picks the list class from the JSON "type" field, while the
	 * entries follow curType. The result is kept only if its class matches listType, so a
	 * GroupList read with listType 0 becomes null and is reported.
	 */
	public List parseListFile(final String response, int listType)
	{
		List list = null;
		final WebserviceFailureResponse.Failure error;

		this.curType = listType;

		Debug.debug0(32, "LIP: parseListFile: " + listType + ": " + response);

		if (response != null)
		{
			if ((error = parseFailureResponse(response)) != null)
			{
				Debug.debug0(32, "LIP: Fail parseListFile: " + listType + ": " + error.code + ", " + error.details + ": " + response);
				this.errorListener.setFailure(error);
				this.curType = -1;
				return null;
			}
			try
			{
				// The JSON must be an object with a "type" field. If the field is missing, the
				// adapter fails with a NullPointerException, which is not caught here.
				list = gson.fromJson(response, List.class);
				if ((listType == 1) && (list instanceof GroupList))
				{
					GroupList groups = (GroupList) list;

					// An older group list format without "isReceiver" gets version zero so the list is fetched again
					if (! response.contains("isReceiver"))
					{
						Debug.debug0(2, "LIP: force group list version to 0 to cause re-fetch.");
						// The list is still returned, so callers get the stored entries, and the
						// zero version makes the next version comparison fetch again.
						groups.version = 0;
					}
				}
				else if (((listType != 0) || ! (list instanceof ContactList)) && ((listType != 3) || ! (list instanceof GroupMemberList)))
				{
					Debug.debug0(2, "LIP: parseListFile: " + listType + ": " + response);
					list = null;
				}
			}
			catch (JsonSyntaxException jsx)
			{
				Debug.exception(jsx);
				list = null;
			}
			finally
			{
				// Runs for both a dropped list and a caught syntax error. A JsonParseException
				// thrown by the adapters is not a JsonSyntaxException, so it is reported here too
				// and then leaves the method.
				if (list == null)
					this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
			}
		} else {
		    this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }

		this.curType = -1;
		return list;
	}

	/*** Serialize the list into a string format, keep instance JSON internal to here. So other classes don't need to be dependent on the data types. */
	public String packListFile(final List list)
	{
		String json = null;

		if (list != null)
		{
			// Set in case nested entries or lists need the adapters while serializing.
			this.curType = list.type;
			// The cast to the concrete class is what decides which fields Gson writes. An
			// unsupported type gives null JSON and failure 32767.
			switch (list.type)
			{
				case 0:
					json = gson.toJson((ContactList) list);
					break;
				case 1:
					json = gson.toJson((GroupList) list);
					break;
				case 3:
					json = gson.toJson((GroupMemberList) list);
					break;
				default:
					this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
			}
		}else{
		    this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        }

		this.curType = -1;

		// Logs even when json is null.
		Debug.debug1(32, "LIP: packListFile: ", json);

		return json;
	}

	/**
	 * Uses gsonWeb, so request strings are written without the file format's escaping. A null
	 * request returns null and reports 32767.
	 */
	public String packWebserviceRequest(final WebserviceRequest request)
    {

        String json = null;
        if(request != null)
            json = gsonWeb.toJson(request);
        else
            this.errorListener.setFailure(new WebserviceFailureResponse.Failure(32767));
        return json;

    }

	/*** Check the response for a failure. Returns the failure if one is present (or a generic one if nothing could be parsed), null otherwise */
	private WebserviceFailureResponse.Failure parseFailureResponse(final String response)
	{
		// Returns the reply's failure if present. Returns a generic 32767 failure if Gson yields
		// null (empty input). Returns null when the JSON parses but has no failure part, meaning
		// the caller may go on.
		WebserviceFailureResponse.Failure err = null;

		if (response != null)
			try
			{
				WebserviceFailureResponse fail = gsonWeb.fromJson(response, WebserviceFailureResponse.class);

				if ((fail != null) && (fail.failure != null))
					err = fail.failure;
				else if (fail == null)
					err = new WebserviceFailureResponse.Failure(32767);
			}
			catch (JsonSyntaxException jsx)
			{
				// A syntax error is only logged, and null is returned. The caller's type-specific
				// parse then meets the same bad text and reports 32767 itself.
				Debug.exception(jsx);
			}
		return err;
	}

	private List parseListContactsResponse(final String response)
	{
		ContactList list = null;

		if (response != null)
			try
			{
				// The auth, success and failure parts are filled by name, and only success is
				// used. The group and group-member parsers below work the same way with their own
				// wrapper classes.
				ListContactsResponse cResponse = gsonWeb.fromJson(response, ListContactsResponse.class);

				if ((cResponse != null) && (cResponse.success != null))
					list = cResponse.success;
			}
			catch (JsonSyntaxException jsx)
			{
				Debug.exception(jsx);
			}
		return list;
	}

	private List parseListGroupsResponse(final String response)
	{
		GroupList list = null;

		if (response != null)
			try
			{
				ListGroupsResponse gResponse = gsonWeb.fromJson(response, ListGroupsResponse.class);

				if ((gResponse != null) && (gResponse.success != null))
					list = gResponse.success;
			}
			catch (JsonSyntaxException jsx)
			{
				Debug.exception(jsx);
			}
		return list;
	}

	private List parseListGroupMembersResponse(final String response)
	{
		GroupMemberList list = null;

		if (response != null)
			try
			{
				ListGroupMembersResponse mResponse = gsonWeb.fromJson(response, ListGroupMembersResponse.class);

				if ((mResponse != null) && (mResponse.success != null))
					list = mResponse.success;
			}
			catch (JsonSyntaxException jsx)
			{
				Debug.exception(jsx);
			}
		return list;
	}

	// List Adapter class for GSON serialization of LIST, will use curType to know which mode it's in as it will be differentiate by type
	private class ListAdapter implements InstanceCreator<List>, JsonDeserializer<List>, JsonSerializer<List>
	{
		@Override
		public JsonElement serialize(final List src, final Type typeOfSrc, final JsonSerializationContext context)
		{
			// Passing the runtime class, not List, makes Gson use the reflective adapter for that
			// subclass. The type adapter is registered for List.class only, so this does not loop
			// back here and still writes the subclass's fields.
			return context.serialize(src, src.getClass());
		}

		@Override
		public List deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
		{
			final JsonObject jObj = json.getAsJsonObject();
			// If "type" is missing, get returns null and getAsInt throws. If it is not a number,
			// getAsInt throws.
			final int type = jObj.get("type").getAsInt();	// The TYPE field holds the list type number
			String slistType = null;
			List list = null;

			// Example: {"type":1,...} gives "GroupList", which deserializes as GroupList. An
			// unknown type such as 2 is logged and returns a null list without an exception.
			switch (type)
			{
				case 0:
					slistType = "ContactList";
					break;
				case 1:
					slistType = "GroupList";
					break;
				case 3:
					slistType = "GroupMemberList";
					break;
				default:
					Debug.debug0(2, "LIP: Fail List deserialize: " + type);
			}

			Debug.debug0(2, "LIP: List deserialize: " + typeOfT + ": " + type + ": " + slistType);

			try
			{
				if (slistType != null)
					list = context.deserialize(jObj, Class.forName("com.milalia.eptt.core.common." + slistType));
			}
			catch (ClassNotFoundException cnfx)
			{
				Debug.debug0(2, "LIP: Fail List deserialize: " + type + ": " + cnfx);
				throw new JsonParseException("LIP: Fail List deserialize: " + type + ": " + cnfx, cnfx);
			}
			return list;
		}

		@Override
		public List createInstance(final Type type)
		{
			List list = null;

			Debug.debug0(8, "LIP: List createInstance: " + type);
			// Picks the class from curType, not from JSON, so it only works inside a public method
			// that has set curType. With -1 it returns null.
			switch (curType)
			{
				case 0:
					list = new ContactList();
					break;
				case 1:
					list = new GroupList();
					break;
				case 3:
					list = new GroupMemberList();
					break;
				default:
					Debug.debug0(2, "LIP: Fail List createInstance: " + type + ": " + curType);
			}
			return list;
		}
	}

	//List.Entry Gson Adapter
	private class ListEntryAdapter implements InstanceCreator<List.Entry>, JsonDeserializer<List.Entry>, JsonSerializer<List.Entry>
	{
		@Override
		public JsonElement serialize(final List.Entry src, final Type typeOfSrc, final JsonSerializationContext context)
		{
			return context.serialize(src, src.getClass());
		}

		@Override
		public List.Entry deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
		{
			final JsonObject jObj = (json != null) ? json.getAsJsonObject() : null;
			String      slistType = null;
			List.Entry entry = null;

			// The entry class follows the caller's list type, not the enclosing list's "type"
			// field. For example, curType 3 gives GroupMemberList$Entry, where "$" is the binary
			// name Class.forName needs for a nested class.
			switch (curType)
			{
				case 0:
					slistType = "ContactList";
					break;
				case 1:
					slistType = "GroupList";
					break;
				case 3:
					slistType = "GroupMemberList";
					break;
				default:
					Debug.debug0(2, "LIP: Fail Entry deserialize: " + curType);
			}
			try
			{
				// A null element gives a null entry, not an exception.
				if ((slistType != null) && (jObj != null))
					entry = context.deserialize(jObj, Class.forName("com.milalia.eptt.core.common." + slistType + "$Entry"));
			}
			catch (ClassNotFoundException cnfx)
			{
				Debug.debug0(2, "LIP: Fail Entry deserialize: " + curType + ": " + cnfx);
				throw new JsonParseException("LIP: Fail Entry deserialize: " + curType + ": " + cnfx, cnfx);
			}
			return entry;
		}

		@Override
		public List.Entry createInstance(final Type type)
		{
			List.Entry entry = null;
			Debug.debug0(8, "LIP: Entry createInstance: " + type);
			switch (curType)
			{
				case 0:
					entry = new ContactList.Entry();
					break;
				case 1:
					entry = new GroupList.Entry();
					break;
				case 3:
					entry = new GroupMemberList.Entry();
					break;
				default:
					Debug.debug0(2, "LIP: Fail Entry createInstance: " + type + ": " + curType);
			}
			return entry;
		}
	}

	    // String Adapter class for GSON serialization of Strings to escape and unescape unicode data
	    private class StringAdapter implements JsonDeserializer<String>, JsonSerializer<String>
	    {
	        @Override
	        public JsonElement serialize(final String src, final Type typeOfSrc, final JsonSerializationContext context)
	        {
	            return new JsonPrimitive(StringEscapeUtils.escapeJava(src));
	        }

	        @Override
	        public String deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
	        {
	            String str = null;
	            // Non-string values such as objects or arrays leave str null, and unescapeJava
	            // returns null for null, so such fields read as null.
	            if(json != null && json.isJsonPrimitive()){
	                str = json.getAsString();
	            }
	            return StringEscapeUtils.unescapeJava(str);
	        }

	    }

	    // MessageTemplateVariable Adapter class for Handling json parsing
        private class MessageTemplateVariableAdapter implements InstanceCreator<MessageTemplate.Variable>, JsonDeserializer<MessageTemplate.Variable>, JsonSerializer<MessageTemplate.Variable>
        {
            @Override
            public JsonElement serialize(final MessageTemplate.Variable src, final Type typeOfSrc, final JsonSerializationContext context)
            {
                return context.serialize(src, src.getClass());
            }

            @Override
            public MessageTemplate.Variable deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            {
                final JsonObject jObj = (json != null) ? json.getAsJsonObject() : null;
                // A null element maps to type -1, so it falls to the default case and gives a null
                // variable.
                final int type = (jObj != null) ? jObj.get("type").getAsInt() : -1;
                String slistType = null;
                MessageTemplate.Variable var = null;

                // Numbers 0 to 5 choose the variable kind: string, integer, decimal, enumeration,
                // date and time. Any other number is logged and returns null.
                switch (type)
                {
                    case 0:
                        slistType = "MessageTemplate.StringVariable";
                        break;
                    case 1:
                        slistType = "MessageTemplate.IntegerVariable";
                        break;
                    case 2:
                        slistType = "MessageTemplate.DecimalVariable";
                        break;
                    case 3:
                        slistType = "MessageTemplate.EnumerationVariable";
                        break;
                    case 4:
                        slistType = "MessageTemplate.DateVariable";
                        break;
                    case 5:
                        slistType = "MessageTemplate.TimeVariable";
                        break;
                    default:
                        Debug.debug0(2, "LIP: Fail Entry deserialize: " + type + ", " + curType);
                }
                try
                {
                    if ((slistType != null) && (jObj != null))
                        var = context.deserialize(jObj, Class.forName("com.milalia.eptt.core.common." + slistType));
                }
                catch (ClassNotFoundException cnfx)
                {
                    Debug.debug0(2, "LIP: MTV: Fail Entry deserialize: " + curType + ": " + cnfx);
                    throw new JsonParseException("LIP: MTV: Fail Entry deserialize: " + curType + ": " + cnfx, cnfx);
                }
                Debug.debug0(8, "LIP: MTV: deserialize result: " + var);

                return var;
            }

            @Override
            public MessageTemplate.Variable createInstance(final Type type)
            {
                Debug.debug0(8, "LIP: MTV: Entry createInstance: " + type);

                // Always creates a StringVariable, whatever type is asked for, and it does not
                // read curType.
                return new MessageTemplate.StringVariable();
            }
	    }

}
