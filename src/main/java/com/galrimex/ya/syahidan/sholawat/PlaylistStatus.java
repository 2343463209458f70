/*
 * Each operation (loading, expanding, saving) has an in-progress value and its outcomes; renaming
 * a constant would break names already stored.
 */
package com.galrimex.ya.syahidan.sholawat;

/*
	PlaylistStatus - where Audio281937_PlaylistManager is with the playlist file; stored by name.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
