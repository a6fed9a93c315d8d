/*
 * Part of the server stand-in (see StubServer): the endpoints of one part of the app.
 */
package com.ci123.pregnancytime.stub;

class AlbumRoutes {

	static void register(final StubServer s) {
	}
}
