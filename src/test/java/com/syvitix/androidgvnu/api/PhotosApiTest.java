/*
 * Checks the photo, album, fave and document requests. Results usually come as a count in argument
 * 1 and a list in argument 2, and server.row reads stored rows to confirm edits. Each step depends
 * on the state the earlier ones left, such as the count after a delete or a second delete of the
 * same album.
 */
package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvitix.androidgvnu.Photo;

import java.util.List;

import org.junit.Test;

public class PhotosApiTest extends ApiTest {
	@Test
	public void photosAlbumsAndFaves() throws Exception {
		List<Object> r = run(new PhotosGetAll(1, 0, 10));
		List<Photo> photos = (List<Photo>) r.get(2);
		// The count is 2, and the first two photos have ids 2 and 1, in that order.
		assertEquals("2 2 1", r.get(1) + " " + photos.get(0).id + " " + photos.get(1).id);
		// getImage tries size letters in the order given. getImage('q','x') falls back to the x
		// image, and getImage('q') alone gives null.
		Photo.Image m = photos.get(1).getImage('m'), x = photos.get(1).getImage('q', 'x');
		assertEquals(server.url() + "files/u1.png 130x98 604x453", m.url + " " + m.width + "x" + m.height + " " + x.width + "x" + x.height);
		assertNull(photos.get(1).getImage('q'));
		assertEquals(call("success"), run(new PhotosEdit(1, 1, "At the beach")));
		assertEquals("At the beach", server.row("photos", 1, 0, "").getString("text"));
		assertEquals(call("success"), run(new PhotosDelete(1, 2)));
		// Deleting photo 2 leaves a count of 1.
		assertEquals(1, run(new PhotosGetAll(1, 0, 10)).get(1));
		// User 1 cannot delete photo 3, which belongs to user 2.
		assertEquals(call("fail", 15, "Access denied"), run(new PhotosDelete(2, 3)));
		r = run(new FaveGetPhotos(0, 10));
		assertEquals("1 3", r.get(1) + " " + ((List<Photo>) r.get(2)).get(0).id);
		PhotoAlbum a = (PhotoAlbum) run(new PhotosCreateAlbum("Winter", "Snow", PhotoAlbum.PRIVACY_FRIENDS, 0)).get(1);
		// The new album gets id 2 and no photos. PRIVACY_FRIENDS prints as 1.
		assertEquals("2 1 Winter Snow 1 0", a.id + " " + a.oid + " " + a.title + " " + a.descr + " " + a.privacy + " " + a.numPhotos);
		assertEquals(call("success"), run(new PhotosDeleteAlbum(2, 0)));
		assertEquals(call("fail", 114, "Invalid album id"), run(new PhotosDeleteAlbum(2, 0)));
	}

	@Test
	public void documents() throws Exception {
		List<Object> r = run(new DocsGet(1, 0, 10));
		List<Document> docs = (List<Document>) r.get(2);
		// The count is 2 and argument 3 is true for user 1. For user 2 they are 1 and false.
		assertEquals("2 true", r.get(1) + " " + r.get(3));
		assertEquals("Gift " + server.url() + "files/u2.png", docs.get(0).title + " " + docs.get(0).thumb);
		// The first document has a thumb but no url.
		assertNull(docs.get(0).url);
		assertEquals("Report.pdf pdf 1234 " + server.url() + "files/u1.png", docs.get(1).title + " " + docs.get(1).ext + " " + docs.get(1).size + " " + docs.get(1).url);
		assertEquals(call("success"), run(new DocsDelete(1, 1)));
		// Deleting an already deleted document fails.
		assertEquals(call("fail", 1150, "Invalid document id"), run(new DocsDelete(1, 1)));
		r = run(new DocsGet(2, 0, 10));
		assertEquals("1 false", r.get(1) + " " + r.get(3));
	}
}
