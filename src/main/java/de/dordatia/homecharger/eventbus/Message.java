package de.dordatia.homecharger.eventbus;

import android.os.Bundle;

/**
 * A message with publisher, action and optional extras.
 */
public final class Message {

	/**
	 * The publisher of the message.
	 */
	private final String publisher;
	/**
	 * An action string.
	 */
	private final String action;
	/**
	 * Additional data, may be null.
	 */
	private final Bundle extras;

	/**
	 * Instantiates a new message.
	 * 
	 * @param publisher
	 *            the publisher of the message.
	 * @param action
	 *            an action string
	 * @param extras
	 *            additional data.
	 */
	public Message(String publisher, String action, Bundle extras) {
		// The three references are final and assigned only here. The extras bundle is stored as
		// passed in, so later changes the caller makes to it show through getExtras.
		this.publisher = publisher;
		this.action = action;
		this.extras = extras;
	}

	/**
	 * Instantiates a new message.
	 * 
	 * @param publisher
	 *            the publisher of the message.
	 * @param action
	 *            an action string.
	 */
	public Message(String publisher, String action) {
		// Messages built this way carry null extras, so readers of getExtras must handle null.
		this(publisher, action, null);
	}

	/**
	 * Gets the extras.
	 * 
	 * @return the extras.
	 */
	public Bundle getExtras() {
		return extras;
	}

	/**
	 * Gets the action.
	 * 
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Gets the publisher.
	 * 
	 * @return the publisher.
	 */
	public String getPublisher() {
		return publisher;
	}

}
