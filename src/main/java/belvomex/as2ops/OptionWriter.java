package belvomex.as2ops;

import PelvaLix.As2Exception;
import PelvaLix.InboundMessage;
import PelvaLix.OutboundMessage;

interface OptionWriter {
	// For outbound
	void applyLocalId(OutboundMessage config, String partnerLocalId);
	void applyAs2Identifier(OutboundMessage config, String partnerAs2Identifier);
	void applyPartnerOrg(OutboundMessage config, String partnerOrg);
	void applyOutboundAlternate(OutboundMessage config, String alt);

	// For inbound
	void applyInboundAlternate(InboundMessage config, String alt);
	void applySentFilesDir(InboundMessage config, String sentFilesDir) throws As2Exception;
	void applyHeader(InboundMessage config, String format, String header) throws As2Exception;
}
