package com.evlevia.homecontrol.common;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds incoming and outgoing network messages in arrival order.
 */
public class MessageQueue {	
	ArrayList<NetworkMessage> messagesReceivedQueue = new ArrayList<NetworkMessage>();
	ArrayList<NetworkMessage> messagesToBeSentQueue = new ArrayList<NetworkMessage>();	

	public static class NetworkMessage{
		long messageId;
		Calendar time;
		String message;
		public long getMessageId() { return messageId; }
		public void setMessageId(long messageId) { this.messageId = messageId; }
		public Calendar getTime() { return time; }
		public void setTime(Calendar time) { this.time = time; }
		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }
	}
	
	/**
	 * Removes messages from the queue once they reach the desired age.
	 * @param maximumAge - time in milliseconds when a message gets deleted from the queue
	 */
	public void cleanupOldMessages(long maximumAge){
		Calendar now = Calendar.getInstance();
		// Only received messages are aged out; the send queue is untouched. Each message's time
		// must be non-null.
		for(int i=0;i<messagesReceivedQueue.size();i++)
			if (messagesReceivedQueue.get(i).getTime().getTimeInMillis()<now.getTimeInMillis()-maximumAge){
				messagesReceivedQueue.remove(i);
				// Steps back after a removal so the element shifted into slot i is not skipped.
				i--;
			}
	}
	
	/**
	 * Clears the received message queue. Only the received message queue is cleared.
	 */
	public void clear(){
		messagesReceivedQueue.clear();
	}
	
	public long getNextAvailableMessageId(){
		// TODO: Implement. Looks for message id without duplicates
		return 0;
	}
	
	public ArrayList<NetworkMessage> getMessagesReceivedQueue() { return messagesReceivedQueue; }
	
	public ArrayList<NetworkMessage> getMessagesToBeSentQueue() { return messagesToBeSentQueue; }

	/**
	 * Add a message to the incoming message queue.
	 * @param message
	 */
	public void addMessageReceived(NetworkMessage message){
		message.setMessageId(getNextAvailableMessageId());
		messagesReceivedQueue.add(message);
	}
	
	/**
	 * Removes message from the incoming message queue. 
	 * @param message
	 */
	public void removeMessageReceived(NetworkMessage message){
		// NetworkMessage does not override equals, so removal is by identity and takes only the
		// first occurrence.
		messagesReceivedQueue.remove(message);
	}
	
	/**
	 * Add message to sending message queue
	 * @param message
	 */
	public void addMessageToBeSent(NetworkMessage message){
		message.setMessageId(getNextAvailableMessageId());
		messagesToBeSentQueue.add(message);
	}
	
	public void removeMessageAfterSending(NetworkMessage message){
		messagesToBeSentQueue.remove(message);
	}
	
}
