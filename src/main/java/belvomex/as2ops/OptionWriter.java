package belvomex.as2ops;

import PelvaLix.As2Exception;
import PelvaLix.InboundMessage;
import PelvaLix.OutboundMessage;

interface OptionWriter {
	// For outbound
	void sendUploads(OutboundMessage config, String partnerLocalId);
	void sendReport(OutboundMessage config, String partnerAs2Identifier);
	void finishSend(OutboundMessage config, String partnerOrg);
	void finishReceive(OutboundMessage config, String alt);

	// For inbound
	void configureInbound(InboundMessage config, String alt);
	void handleInbound(InboundMessage config, String sentFilesDir) throws As2Exception;
	void handleOutbound(InboundMessage config, String format, String header) throws As2Exception;
}
