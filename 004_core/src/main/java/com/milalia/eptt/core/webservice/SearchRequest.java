/*
 * Request body for a paged search of users (type 0) or groups (type 1), up to 1000 items per page.
 */
package com.milalia.eptt.core.webservice;

public final class SearchRequest extends WebserviceRequest.Request
{
	public String request = "search";
	public int type;
	public int pageNumber;
	public int itemsPerPage = 1000;
	public String value;

	public SearchRequest(boolean group, String term, int pageNum) {
		type = group ? 1 : 0;
		value = term;
		// Callers count pages from 1, so page 1 is sent as 0 and page 0 would become -1.
		pageNumber = pageNum - 1; // starts from 0
	}
}
