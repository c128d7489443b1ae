/*
 * Checks the cover image loader and the head pictures of VIP and promoted users against the stub
 * server. Covers are cached under the MD5 of their name with a .dat suffix, and a cached file is
 * used ahead of the server.
 */
package com.syvolin.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.syvolin.model.PromoteUser;
import com.syvolin.model.VipUser;
import com.syvolin.utils.MD5Config;
import com.syvolin.utils.MyConstance;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.StubServer;

public class CoverImageManagerTest extends StubLogin {
	private Bitmap loaded;

	@Test
	public void coverIsFetchedThenServedFromTheEncryptedCache() throws Exception {
		new CoverImageManager().loadBitmapZone(RuntimeEnvironment.getApplication(), "cover.png", new CoverImageManager.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String url) {
				loaded = bitmap;
			}
		}, 0, 0);
		// Loading finishes asynchronously, so the test polls up to 100 times, 50 ms apart, running
		// the main looper each time so that queued work can deliver the callback.
		for (int i = 0; i < 100 && loaded == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(loaded);
		File cached = new File(CoverImageManager.ImageTempPath, MD5Config.generatePassword("cover.png") + ".dat");
		assertTrue(cached.length() > 0);

		CoverImageManager fresh = new CoverImageManager();
		// Copying the cached file under the key of a name the server lacks shows that lookup goes
		// by that key alone.
		assertNull(fresh.balanceBitmapMap("missing.png", 0, 0)); // not on the server, not cached
		Files.copy(cached.toPath(), new File(CoverImageManager.ImageTempPath, MD5Config.generatePassword("missing.png") + ".dat").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		assertNotNull(fresh.balanceBitmapMap("missing.png", 0, 0)); // the cache answers first
	}

	@Test
	public void headPicturesAreFetchedOnceThenReadFromTheirFile() {
		new File(MyConstance.ImageTempPath).mkdirs(); // as BasePermissionActivity makes it at the start
		String head = StubServer.start() + "/cover/head.png", gone = StubServer.start() + "/cover/gone.png";
		// Head pictures are kept per user name. vip1 fetched head.png once, so gone.png still
		// yields its saved file. vip2, never fetched, gets null. fan1 shows the same for
		// PromoteUser.
		assertNotNull(new VipUser(-1, "vip1", "v", head).getHeadImgBitmap());
		assertNotNull(new VipUser(-1, "vip1", "v", gone).getHeadImgBitmap());
		assertNull(new VipUser(-1, "vip2", "v", gone).getHeadImgBitmap());
		assertNotNull(new PromoteUser(-1, -1, "fan1", "f", head, 7).getHeadImgBitmap());
		assertNotNull(new PromoteUser(-1, -1, "fan1", "f", gone, 7).getHeadImgBitmap());
	}
}
