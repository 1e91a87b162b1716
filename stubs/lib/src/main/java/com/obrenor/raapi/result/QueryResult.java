/*
 * Stand-in for the certificate authority SDK (which cannot be had): the answer to a query: one CertInfo or a list.
 */
package com.obrenor.raapi.result;

import java.util.Collection;
import java.util.Collections;

public class QueryResult extends OperationResult {
	private final Collection results;

	public QueryResult(boolean success, String message, Collection results) {
		super(success, message);
		this.results = results == null ? Collections.EMPTY_LIST : results;
	}

	public Object getResult() {
		return results.isEmpty() ? null : results.iterator().next();
	}

	public Collection getResults() {
		return results;
	}

	public int getResultsCount() {
		return results.size();
	}
}
