package com.meltatia.jgroups;

import com.meltatia.cfg.ApplicationProperties;

import org.jgroups.JChannel;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FD_SOCK2;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT2;
import org.jgroups.protocols.dns.DNS_PING;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.protocols.pbcast.STATE_TRANSFER;

/**
 * A TCP channel whose members are found through DNS: the A records of the query, asked of the DNS
 * server, both from the {@link ApplicationProperties}.
 */
public class DNSPingChannel extends JChannel {

	public DNSPingChannel(ApplicationProperties props) throws Exception {
		// DNS A records carry no port: members are probed on 7800 and the ports of the range above it
		super(new TCP().setBindPort(7800),
				new DNS_PING().setDNSQuery(props.JGROUPS_DNS_QUERY.get()).setDNSAddress(props.JGROUPS_DNS_ADDRESS.get()),
				new MERGE3(),
				new FD_SOCK2(),
				new FD_ALL3(),
				new VERIFY_SUSPECT2(),
				new NAKACK2(),
				new UNICAST3(),
				new STABLE(),
				new GMS(),
				new MFC(),
				new FRAG2(),
				// ReplicatedHashMap fetches its state on start
				new STATE_TRANSFER());
	}
}
