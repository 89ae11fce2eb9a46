package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.OutgoingMessage;

import java.util.Date;

/**
 * Requests return nothing directly. Their outcomes arrive later through the Observer, as result,
 * list, message, statusList or deliveryStatus.
 */
public interface MessageManager {

	/**
	 * 10223616 is 9.75 × 1024 × 1024.
	 */
	int MESSAGE_LENGTH_MAX = 10223616;

	/*****************************************************************
	 ************ MESSAGE MANAGER INTERFACE **************************
	 *****************************************************************/

	void registerObserver(Observer observer);

	/**
	 * Issue a request for the list of 
	 * messages for this conversation from the server
	 * 
	 */
	void getMessageList(long contextId, Date lastUpdate);

	/**
	 * Issue a request to retrieve a single message
	 * from the server
	 */
	void getMessage(long mid);

	/**
	 * Issue a request to send a message
	 */
	void sendMessage(OutgoingMessage message);

	/**
	 * Send a message status update
	 */
	void statusMessage(long mid,int status);

	/**
	 * Delete the given messages.
	 */
	void deleteMessages(long[] mids);

	/**
	 * Mark all messages as read.
	 *
	 */
	void markAllMessagesAsRead();

	/**
	 * Delete all messages.
	 *
	 */
	void deleteAllMessages();

	/**
	 * Request the list of message status data
	 */
	void getMessageStatusList();

	/**
	 * Get the opened and delivered status for the message.
	 */
	void getMessageDeliveryStatus(long mid);

	/**
	 * Return the message version.
	 */
	int getVersion();

	/**
	 * Returns true if a getMessageList request is pending
	 */
	boolean pendingGetMessageList();

	/*****************************************************************
	 ************ MESSAGE OBSERVER INTERFACE *************************
	 *****************************************************************/
	public interface Observer {

		/**
		 * Notifies the Observer that an error has occurred
		 */
		void error(int errorCode,String errorData);
	
		/**
		 * Notifies the client of the result of a previous request
		 */
		void result(int txType, long mid, int result);
	
		/**
		 * Sends the list of messages of a conversation
		 */
		void list(int contextId, int count, boolean limitExceeded, MessageMetaData[] entries);

		/**
		 * Notifies of a newly received message
		 */
		void message(Message msg);
	
		/**
		 * Notifies of a new message
		 */
		void notify(int contextId, int count);

		/**
		 * Delivers the data requested by getMessageStatusList.
		 */
		void statusList(MessageStatusMetaData[] list);

		/**
		 * Delivers the delivery status of a message.
		 */
		void deliveryStatus(MessageDeliveryStatus s) ;
		
		long getMostRecentMidReq();
	}
}
