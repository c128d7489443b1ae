/*
 * Does for static templates what a sticker cache does: static lists hold the template class tree
 * fetched with tag 8 (main classes sit under parent 9) and a preloaded batch of templates.
 * Instance fills them through initTemplateManager and initCommonClassBeforeStaticTemplate(4), and
 * clearTemplateManager empties them. Per-class template lists are fetched on demand. Static
 * helpers build storage paths, read a text file into one string, and AES-encrypt or decrypt
 * template files with the class's built-in key, so output from aesTemplateEncrypt is what
 * aesTempateDecrypt reads back.
 */
package com.syvolin.manager;

import android.content.Context;
import android.os.Environment;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateManager {
	private final static String AES_KEY = "PLACEHOLDER_KEY!";
	private final static String BYTE_KEY = "Marking";
	/**
	 * Computed once at class load from external storage; each following path extends the one
	 * before it.
	 */
	public static String RootPath = Environment.getExternalStorageDirectory()
			+ "/Shuiyinwang";
	public static String StaticTemplatePath = RootPath
			+ "/Template/Static";
	public static String StaticTemplateTempPath = StaticTemplatePath
			+ "/DownloadTemp";
	public static String SaveFileExs = ".st";
	public static final String SYW_TEMPLATE_URL = "http://templates.example/app/";
	private static TemplateManager templateManager = null;
	/**
	 * Sent as text to GoodsClassFactory to fetch the whole template class tree.
	 */
	private static int TEMPLATE_CLASS_TAG = 8;
	private static ArrayList<GoodsClass> goodsTemplateClassArrayList = new ArrayList<GoodsClass>();
	/**
	 * Holds GoodsStaticTemplate items parsed with isCommon true; only clearTemplateManager empties
	 * it.
	 */
	private static ArrayList<GoodsStaticTemplate> commonGoodsSticksArrayList = new ArrayList<GoodsStaticTemplate>();

	/**
	 * The first call, or the first after clearTemplateManager, loads the classes and then the
	 * preloaded templates synchronously on the calling thread.
	 */
	public static TemplateManager Instance(Context context) {
		if (templateManager == null) {
			templateManager = new TemplateManager();
			templateManager.initTemplateManager(context);
			templateManager.initCommonClassBeforeStaticTemplate(4);
		}
		return templateManager;
	}

	/**
	 * Appends parsed templates to the common list and discards the returned list; the list is not
	 * cleared first, so calls accumulate.
	 */
	public void initCommonClassBeforeStaticTemplate(int count) {
		String url = MyConstance.GET_STATIC_TEMPLATE_BEFORE;
		String strlResult = MyHttpHelper.sendPost(url, "count=" + count);
		if (strlResult != "") {
			parserStickData(strlResult, true);
		}
	}

	public void clearTemplateManager() {
		goodsTemplateClassArrayList.clear();
		commonGoodsSticksArrayList.clear();
		templateManager = null;
	}

	public ArrayList<GoodsClass> getGoodsTemplateClassArrayList() {
		return goodsTemplateClassArrayList;
	}

	/**
	 * With nothing stored, it parses and saves the download. If the download equals the stored
	 * text ignoring case, it parses the stored copy without saving. Otherwise it parses and saves
	 * the download, or falls back to the stored copy.
	 */
	public void initTemplateManager(Context context) {
		String strResult = MyPreferenceUtil.getAllTemplateClassContent(context);
		if (strResult == null) {
			strResult = GoodsClassFactory.getAllClassChildClasses(""
					+ TEMPLATE_CLASS_TAG);
			if (strResult != "") {
				parserClassData(context, strResult, true);
			}
		} else {
			String strGetData = GoodsClassFactory
					.getAllClassChildClasses(""+TEMPLATE_CLASS_TAG);
			// 一样
			if (strResult.equalsIgnoreCase(strGetData)) {
				parserClassData(context, strResult, false);
			} else {// 不一样
				if (strGetData != "") {
					parserClassData(context, strGetData, true);
				} else {
					parserClassData(context, strResult, false);
				}
			}
		}
	}

	/**
	 * Builds a new list of cached classes with the given parent id; empty when nothing matches.
	 */
	public ArrayList<GoodsClass> getChildTemplateClassList(int parentID) {
		ArrayList<GoodsClass> newGoodsClassArrayList = new ArrayList<GoodsClass>();
		if (goodsTemplateClassArrayList.size() > 0
				&& goodsTemplateClassArrayList != null) {
			for (int i = 0; i < goodsTemplateClassArrayList.size(); i++) {
				if (goodsTemplateClassArrayList.get(i).getParentId() == parentID) {
					newGoodsClassArrayList.add(goodsTemplateClassArrayList
							.get(i));
				}
			}
		}
		return newGoodsClassArrayList;
	}

	public ArrayList<GoodsClass> getMainStaticTemplateClassList() {
		return getChildTemplateClassList(9);
	}

	/**
	 * Always goes to the server. The result is empty for return_code 0 and null for other codes or
	 * unreadable JSON, so callers must handle null.
	 */
	public ArrayList<GoodsStaticTemplate> getStaticTemplateListFromClassId(int id) {
		String url = MyConstance.GET_STATIC_TEMPLATE_FROM_CLASS_ID;
		L.l("==========url:" + url);
		String strlResult = MyHttpHelper.sendPost(url, "class_id=" + id);
		L.l("======result:" + strlResult);
		if (strlResult != "") {
			return parserStickData(strlResult, false);
		} else {
			return new ArrayList<GoodsStaticTemplate>();
		}
	}

	/**
	 * Served only from the preloaded list, with no network call.
	 */
	public ArrayList<GoodsStaticTemplate> getCommonDetailClassStaticTemplate(
			int classId) {
		ArrayList<GoodsStaticTemplate> newArrayList = new ArrayList<GoodsStaticTemplate>();
		if (commonGoodsSticksArrayList.size() > 0
				&& commonGoodsSticksArrayList != null) {
			for (int i = 0; i < commonGoodsSticksArrayList.size(); i++) {
				if (commonGoodsSticksArrayList.get(i).getClassId() == classId) {
					newArrayList.add(commonGoodsSticksArrayList.get(i));
				}
			}
		}
		return newArrayList;
	}

	/**
	 * Clears the class cache first, so a failed parse leaves it empty or partial. It saves the
	 * full raw reply, not just data, which is what initTemplateManager compares against a fresh
	 * download.
	 */
	private String parserClassData(Context context, String result,
			boolean isSave) {
		String strResult = null;
		goodsTemplateClassArrayList.clear();
		try {
			JSONObject rf = new JSONObject(result);
			int return_code = rf.getInt("return_code");
			if (return_code == 1) {
				String strContent = rf.getString("data");
				JSONArray jsonArrayContent = new JSONArray(strContent);
				for (int i = 0; i < jsonArrayContent.length(); i++) {
					JSONObject template = jsonArrayContent.getJSONObject(i);
					int id = template.getInt("id");
					int parentId = template.getInt("parent_id");
					String name = template.getString("name");
					String thumbnailUrl = template.getString("path");
					String imgUrl = template.getString("description");
					int number = template.getInt("number");
					GoodsClass goodsClass = new GoodsClass(id, parentId, name,
							imgUrl, thumbnailUrl);
					goodsClass.setNumber(number);
					goodsTemplateClassArrayList.add(goodsClass);
				}
				strResult = strContent;
				if (isSave) {
					MyPreferenceUtil.setAllTemplateClassContent(context,
							result);
				}
			} else if (return_code == 0) {
				strResult = rf.getString("data");
			}
		} catch (JSONException e) {
			L.l(e.toString());
		}
		return strResult;
	}

	/**
	 * Maps preview_url and real_url onto the template and requires an integer size. A missing
	 * field in any record returns null and drops the records already read, although entries
	 * already added to the common list remain.
	 */
	private ArrayList<GoodsStaticTemplate> parserStickData(String result,
			boolean isCommon) {
		ArrayList<GoodsStaticTemplate> newGoodsSticksArrayList = new ArrayList<GoodsStaticTemplate>();
		try {
			JSONObject rf = new JSONObject(result);
			int return_code = rf.getInt("return_code");
			if (return_code == 1) {
				String strContent = rf.getString("data");
				if (strContent != null) {
					JSONArray jsonArrayContent = new JSONArray(strContent);
					for (int i = 0; i < jsonArrayContent.length(); i++) {
						JSONObject template = jsonArrayContent
								.getJSONObject(i);
						int id = template.getInt("id");
						int classId = template.getInt("class_id");
						int score = template.getInt("score");
						String name = template.getString("name");
						String classPath = template.getString("class_path");
						String groupRules = template
								.getString("group_id_rules");
						String thumbnailUrl = template
								.getString("preview_url");
						String imgUrl = template.getString("real_url");
						int size = template.getInt("size");
						GoodsStaticTemplate goodsStick = new GoodsStaticTemplate(
								-1, id, classId, name, score);
						goodsStick.setPreviewUrl(thumbnailUrl);
						goodsStick.setRealUrl(imgUrl);
						goodsStick.setGroupIdRules(groupRules);
						goodsStick.setClassPath(classPath);
						goodsStick.setSize(size);

						newGoodsSticksArrayList.add(goodsStick);
						if (isCommon) {
							commonGoodsSticksArrayList.add(goodsStick);
						}
					}
				}
				return newGoodsSticksArrayList;
			} else if (return_code == 0) {
				return newGoodsSticksArrayList;
			}

		} catch (JSONException e) {

			L.l(e.toString());

		}
		return null;
	}

	/**
	 * Joins lines with no separator, so "a\nb" comes back as "ab". Errors are swallowed and the
	 * text read so far is returned, which is "" for a missing file.
	 */
	public static String readFile(String path, Context context) {
		StringBuilder builder = new StringBuilder();
		File file = new File(path);
		InputStream stream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			stream = new FileInputStream(file);
			inputStreamReader = new InputStreamReader(stream);
			bufferedReader = new BufferedReader(inputStreamReader);
			String name = "";
			while ((name = bufferedReader.readLine()) != null) {
				builder.append(name);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (stream != null) {
					stream.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
		return builder.toString();
	}

	/**
	 * Streams the source through the cipher in 1024-byte chunks. Closing the CipherOutputStream
	 * writes the final padded block, so flush alone would leave the file short. Errors are only
	 * printed, and a failure can leave a partial output file.
	 */
	public static void aesTemplateEncrypt(String fromFilePath, String savePath) {
		try {
			FileInputStream inputStream = new FileInputStream(fromFilePath);
			FileOutputStream fileOutputStream = new FileOutputStream(savePath);
			// The key is the string's bytes in the default charset, and AES accepts only 16, 24 or
			// 32 bytes, so a changed constant can make init throw. Decryption must use this same
			// key and the same default "AES" transformation.
			Key key = new SecretKeySpec(AES_KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			CipherOutputStream cipherOutputStream = new CipherOutputStream(
					fileOutputStream, cipher);
			byte buffer[] = new byte[1024];
			while (true) {
				int length = inputStream.read(buffer);
				if (length == -1) {// 读取结束
					break;
				}
				cipherOutputStream.write(buffer, 0, length);
			}
			cipherOutputStream.flush();
			cipherOutputStream.close();
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decrypts the whole file into memory and returns it as text in the platform default charset;
	 * any error is printed and yields null.
	 */
	public static String aesTempateDecrypt(String filePath) {
		try {
			FileInputStream inputStream = new FileInputStream(filePath);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
			Key key = new SecretKeySpec(AES_KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			CipherInputStream cipherInputStream = new CipherInputStream(
					inputStream, cipher);
			byte buffer[] = new byte[1024];
			while (true) {
				// End of stream comes only after the cipher's final block has been processed.
				int length = cipherInputStream.read(buffer);
				if (length == -1) {// 读完

					break;
				}
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
			outputStream.close();
			cipherInputStream.close();
			byte result[] = outputStream.toByteArray();
			return new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
