/*
 * Callback interface through which the AS2 operations report each stage of sending an outbound
 * message and of receiving an inbound one, each call carrying the message and an error string.
 */
package belvomex.as2ops;

import PelvaLix.As2Exception;
import PelvaLix.InboundMessage;
import PelvaLix.OutboundMessage;

interface As2Events {
	// For outbound
	void sendUploads(OutboundMessage message, String error);
	void sendReport(OutboundMessage message, String error);
	void finishSend(OutboundMessage message, String error);
	void finishReceive(OutboundMessage message, String error);

	// For inbound
	void configureInbound(InboundMessage message, String error);
	/**
	 * Only the two inbound handlers may throw As2Exception; every other callback declares no
	 * checked exception.
	 */
	void handleInbound(InboundMessage message, String error) throws As2Exception;
	void handleOutbound(InboundMessage message, String mdnError, String error) throws As2Exception;
}
