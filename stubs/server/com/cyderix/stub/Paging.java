// Stands in for the back-end's paging of list answers (pageindex from 1, pagesize, the true ItemCount).
package com.cyderix.stub;

import java.util.Collections;
import java.util.List;

/** Paging helpers: a page of rows out of all matches; ItemCount is always all.size(). */
public final class Paging {
	private Paging() {}

	/** pageindex of the request; below 1 (or absent) counts as 1. */
	public static int index(Request req) {
		return Math.max(1, req.getInt("pageindex", 1));
	}

	/** pagesize of the request; absent or below 1 counts as 30 (the app's page size). */
	public static int size(Request req) {
		int s = req.getInt("pagesize", 30);
		return s < 1 ? 30 : s;
	}

	/** Rows of page pageindex (from 1) of size pagesize; an empty list past the end. */
	public static <T> List<T> page(List<T> all, int pageindex, int pagesize) {
		int from = (Math.max(1, pageindex) - 1) * pagesize;
		if (from >= all.size())
			return Collections.emptyList();
		return all.subList(from, Math.min(all.size(), from + pagesize));
	}

	/** The page the request asks for (pageindex, pagesize). */
	public static <T> List<T> page(List<T> all, Request req) {
		return page(all, index(req), size(req));
	}
}
