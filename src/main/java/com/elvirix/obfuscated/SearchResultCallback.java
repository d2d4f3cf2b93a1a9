/*
 * Prints group search results to the CLI as one text block, one line per group with name, type
 * modifier and owner; failures go to the PTTCli log.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.groups.SearchGroupCallback;
import de.zaldevex.telco.voip.cli.PTTCli;

import java.util.Iterator;
import java.util.Vector;

public class SearchResultCallback implements SearchGroupCallback {

	final PTTCli cli;

	public SearchResultCallback(PTTCli cli) {
		this.cli = cli;
	}

	@Override
	public void onRequestFailed(int requestId, int errorCode, String message) {
		PTTCli.log.error("request failed (" + errorCode + "):" + message);
	}

	@Override
	public void onResult(Vector<MyGroup> groups) {
		StringBuffer sb = new StringBuffer("Search Result: <ChannelName> (<Owner>)\n");
		for (Iterator<MyGroup> it = groups.iterator(); it.hasNext();) {
			MyGroup mg = it.next();
			sb.append("  - " + mg.group.getGroupName());
			sb.append(" [");
			sb.append(mg.group.getTypeModifier());
			sb.append("] ");
			// Groups without an owner omit the owner part; an empty result prints just the header
			// line.
			if (mg.owner != null) {
				sb.append("(Owner: " + mg.owner.username + ")");
			}
			sb.append("\n");

		}
		cli.io.writeLine(sb.toString());
	}

}
