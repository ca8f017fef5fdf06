/*
 * Holds one chat message with the epoch-millisecond time it was sent, stored per player by the
 * chat listener.
 */
package me.relatively.Chat;

public class ChatData
	{
		private String _message;
		private long _timeSent;
		public ChatData(String message) { this(message,System.currentTimeMillis()); }
		public ChatData(String message,long timeSent) { _message=message; _timeSent=timeSent; }
		public String message() { return this._message; }
		public long timeSent() { return this._timeSent; }
	}
