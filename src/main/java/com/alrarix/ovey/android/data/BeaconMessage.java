/*
 * Plain data holder with public mutable fields and no methods: a list of typed messages plus store
 * type, version strings and three URLs.
 */
package com.alrarix.ovey.android.data;

import java.util.List;

public final class BeaconMessage {
	/**
	 * 비콘 메세지 종류
	 */
	public enum BeaconType {
		
		SYSTEM, NORMAL
	}
	
	/**
	 * 메세지 본문 형식
	 */
	public enum MessageType {
		
		TEXT, HTML
	}
	
	/**
	 * 스토어 종류
	 */
	public enum StoreType {
		
		PLAY_STORE, T_STORE, N_STORE
	}
	
	/**
	 * Non-static inner class, so creating a Message directly needs an enclosing BeaconMessage
	 * instance.
	 */
	public final class Message {
		
		public BeaconType type;
		public MessageType messageType;
		public String message;
	}
	
	public List<Message> messages;
	public StoreType storeType;
	public String latestVersion;
	public String minVersion;
	public String urlLegacy;
	public String urlPanel;
	public String urlShop;
}
