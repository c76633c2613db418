/*
 * Holds a reference to the targets' vector. For each query it walks selectors, then targets, then
 * contents, collecting matches in that order.
 */
package com.norrelin.artrackingmobile.TargetContents;

import java.util.Vector;

/**
 * Selects the contents an operation from the page applies to. A query is a list of selectors
 * separated by commas or spaces: "#name" selects the contents whose id is name, ".name" those whose
 * class is name. Only the targets of the given campaign are searched (all targets when campaignId
 * is null). Each content appears once.
 */
public class ARQueryParser {

	private Vector<TargetSettings> _targets = new Vector<TargetSettings>();

	// Keeps the caller's vector, so targets added or removed later are searched too.
	public void setTargets(Vector<TargetSettings> targets) {
		_targets = targets;
	}

	public Vector<Querable> parseQueryForCampaignId(String query, String campaignId) {
		Vector<Querable> result = new Vector<Querable>();
		// setTargets may have stored null; a null query or null targets both give an empty result.
		if (query == null || _targets == null) return result;

		// Vector locks itself in its own methods, so holding its lock here keeps other threads
		// from changing it mid-walk.
		synchronized (_targets) {
			// Trimming keeps a leading space from giving an empty first token; "#logo, .promo"
			// gives "#logo" and ".promo".
			for (String selector : query.trim().split("[,\\s]+")) {
				if (selector.length() < 2) continue;
				char kind = selector.charAt(0);
				String name = selector.substring(1);

				for (TargetSettings target : _targets) {
					if (campaignId != null && !campaignId.equals(target.getCampaignId())) continue;
					for (int i = 0; i < target.getNContents(); i++) {
						ContentSettings cs = target.getContent(i);
						// Any other first character gives null, which no name equals.
						String value = kind == '#' ? cs.getContentId() : kind == '.' ? cs.getContentClass() : null;
						if (name.equals(value) && !result.contains(cs)) result.add(cs);
					}
				}
			}
		}
		return result;
	}
}
