/*
 * Checks that StickManager and TemplateManager load their class lists from the server, save them
 * in preferences, and replace or fall back to that saved copy. Each step clears the manager first,
 * so the next Instance call loads again. The second test also round-trips a template file through
 * aesTemplateEncrypt and aesTempateDecrypt.
 */
package com.syvolin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvolin.utils.MyPreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

public class StickTemplateManagerTest extends StubLogin {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A saved list that differs from the server's, used to show that a stale cache is overwritten.
	 */
	private static final String STALE = "{\"return_code\":1,\"data\":[{\"id\":15,\"parent_id\":14,\"name\":\"旧\",\"path\":\"\",\"description\":\"\",\"number\":0}]}";

	@Test
	public void stickClassesAreLoadedCachedAndRefreshed() {
		StickManager.Instance(context).clearStickManager();
		StickManager sticks = StickManager.Instance(context);
		assertEquals(2, sticks.getMainStickClassList().size());
		assertEquals(1, sticks.getChildStickClassList(15).size());
		assertEquals(2, sticks.getSticksListFromClassId(15).size());
		assertTrue(sticks.getSticksListFromClassId(99).isEmpty()); // return_code 0
		assertEquals(2, sticks.getCommonDetailClassStick(15).size());
		String saved = MyPreferenceUtil.getAllStickClassContent(context);
		// The saved text must equal what GoodsClassFactory.getAllClassChildClasses gives for "14".
		// The templates use "8" the same way.
		assertEquals(GoodsClassFactory.getAllClassChildClasses("14"), saved);

		sticks.clearStickManager(); // unchanged list: read from the cache
		assertEquals(3, StickManager.Instance(context).getGoodsClassArrayList().size());
		StickManager.Instance(context).clearStickManager(); // a stale cache is replaced by the server's list
		MyPreferenceUtil.setAllStickClassContent(context, STALE);
		assertEquals(2, StickManager.Instance(context).getMainStickClassList().size());
		assertEquals(saved, MyPreferenceUtil.getAllStickClassContent(context));
		StickManager.Instance(context).clearStickManager(); // the server out of reach: the cache is used
		// offline sends every request to a closed proxy port. This checks that the saved text is
		// used and left unchanged.
		offline(() -> assertEquals(2, StickManager.Instance(context).getMainStickClassList().size()));
		assertEquals(saved, MyPreferenceUtil.getAllStickClassContent(context));
	}

	@Test
	public void templateClassesItemsAndFiles() throws Exception {
		TemplateManager.Instance(context).clearTemplateManager();
		TemplateManager templates = TemplateManager.Instance(context);
		assertEquals(2, templates.getMainStaticTemplateClassList().size());
		assertEquals(2, templates.getStaticTemplateListFromClassId(20).size());
		assertEquals(1, templates.getCommonDetailClassStaticTemplate(21).size());
		assertEquals(GoodsClassFactory.getAllClassChildClasses("8"), MyPreferenceUtil.getAllTemplateClassContent(context));
		templates.clearTemplateManager(); // the server out of reach: the cache is used
		offline(() -> assertEquals(2, TemplateManager.Instance(context).getMainStaticTemplateClassList().size()));

		// The sealed file's path is the plain path plus SaveFileExs.
		File plain = File.createTempFile("template", ".txt"), sealed = new File(plain.getPath() + TemplateManager.SaveFileExs);
		FileOutputStream out = new FileOutputStream(plain);
		out.write("{\"name\":\"简约\"}\n{\"size\":1}".getBytes("UTF-8"));
		out.close();
		TemplateManager.aesTemplateEncrypt(plain.getPath(), sealed.getPath());
		// A different length shows the sealed file is not a plain copy. Decrypting restores the
		// text with its newline.
		assertNotEquals(plain.length(), sealed.length());
		assertEquals("{\"name\":\"简约\"}\n{\"size\":1}", TemplateManager.aesTempateDecrypt(sealed.getPath()));
		// readFile joins lines with no separator, so the newline between the two objects is
		// dropped.
		assertEquals("{\"name\":\"简约\"}{\"size\":1}", TemplateManager.readFile(plain.getPath(), context)); // lines joined
	}
}
