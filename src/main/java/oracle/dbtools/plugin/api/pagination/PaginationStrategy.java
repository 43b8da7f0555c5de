package oracle.dbtools.plugin.api.pagination;

/**
 * How result set pagination links are produced; NONE gives none.
 */
public enum PaginationStrategy {
	NONE
}
