/*
 * Runs off the caller's thread to forward one chat message: it copies the sender, user name, room
 * and text into a Bundle and passes it inside an android Message to the service's helper.
 */
package com.zalvitec.android.messenger.service;

import android.os.Bundle;
import android.os.Message;

class MessageSendThread extends Thread {
	final GenericService service;
    private ChatMessage chatMessage;
    private Message message;
    
    public MessageSendThread(GenericService service, final ChatMessage chatMessage){
    	this.service = service;
    	this.chatMessage = chatMessage;
    }
    
	@Override
    public void run() {
    	if (message == null)message = new Message();
        // A null chat message makes the thread end without sending anything.
        if(chatMessage!=null){
            Bundle b = new Bundle();
        	b.putString("from", chatMessage.getFrom());
        	b.putString("userName", chatMessage.getUserName());
        	b.putString("room", chatMessage.getRoom());
        	b.putString("message", chatMessage.getMessage());
        	message.setData(b);
            service.helper.sendMessage(message);
        }
    }
}
