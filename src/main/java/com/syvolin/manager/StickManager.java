/*
 * Holds a process-wide cache of sticker classes and a preloaded batch of stickers in static lists,
 * filled the first time Instance runs. initStickManager builds the class tree under parent 14 from
 * preferences or the server, then initCommonClassBeforeSticks(6) fills the common list. Class and
 * common lookups filter these lists in memory, while getSticksListFromClassId always queries the
 * server. clearStickManager empties both lists and drops the instance so the next Instance call
 * reloads.
 */
package com.syvolin.manager;

import android.content.Context;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStick;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.L;
import com.syvolin.utils.MyConstance;
import com.syvolin.utils.MyPreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickManager {
	/**
	 * The lists are static, so every StickManager object reads and overwrites the same data.
	 */
	private static StickManager stickManager = null;
	private static ArrayList<GoodsClass> goodsClassArrayList = new ArrayList<GoodsClass>();
	private static ArrayList<GoodsStick> commonGoodsSticksArrayList = new ArrayList<GoodsStick>();
	
	/**
	 * Only the first call, or the first after clearStickManager, loads anything, and it does so
	 * synchronously on the calling thread.
	 */
	public static StickManager Instance(Context context) {
		if (stickManager == null) {
			stickManager = new StickManager();
			stickManager.initStickManager(context);
			stickManager.initCommonClassBeforeSticks(6);
		}
		return stickManager;
	}

	public void clearStickManager() {
		goodsClassArrayList.clear();
		commonGoodsSticksArrayList.clear();
		stickManager = null;
	}

	public ArrayList<GoodsClass> getMainStickClassList() {
		return getChildStickClassList(14);
	}

	/**
	 * Builds a new list of cached classes whose parent id equals parentID, in cache order; no
	 * match gives an empty list.
	 */
	public ArrayList<GoodsClass> getChildStickClassList(int parentID) {

		ArrayList<GoodsClass> newGoodsClassArrayList = new ArrayList<GoodsClass>();
		if (goodsClassArrayList.size() > 0 && goodsClassArrayList != null) {
			for (int i = 0; i < goodsClassArrayList.size(); i++) {
				if (goodsClassArrayList.get(i).getParentId() == parentID) {
					newGoodsClassArrayList.add(goodsClassArrayList.get(i));
				}
			}
		}
		return newGoodsClassArrayList;
	}

	/**
	 * Hands out the live shared list, so changes by the caller alter the cache.
	 */
	public ArrayList<GoodsClass> getGoodsClassArrayList() {
		return goodsClassArrayList;
	}

	/**
	 * Preferences act as a cache. With nothing stored, it parses and saves the download. If the
	 * download equals the stored text ignoring case, it parses the stored copy without saving.
	 * Otherwise it parses and saves the download, or falls back to the stored copy.
	 */
	public void initStickManager(Context context) {
		String strResult = MyPreferenceUtil.getAllStickClassContent(context);
		if (strResult == null) {
			strResult = GoodsClassFactory.getAllClassChildClasses("14");
			if (strResult != "") {
				parserData(context, strResult, true);
			}
		} else {
			String strGetData = GoodsClassFactory
					.getAllClassChildClasses("14");
			// 一样
			if (strResult.equalsIgnoreCase(strGetData)) {
				parserData(context, strResult, false);
			} else {// 不一样
				if (strGetData != "") {
					parserData(context, strGetData, true);
				} else {
					parserData(context, strResult, false);
				}
			}
		}
	}

	/**
	 * Queries the server every time. The list is empty for return_code 0 and null for other codes
	 * or unreadable JSON.
	 */
	public ArrayList<GoodsStick> getSticksListFromClassId(int id) {
		String url = MyConstance.GET_STICKS_FROM_CLASS_ID;
		String strlResult = MyHttpHelper.sendPost(url, "class_id=" + id);
		if (strlResult != "") {
			return parserStickData(strlResult, false);
		} else {
			return new ArrayList<GoodsStick>();
		}
	}

	/**
	 * Parsed items are appended to the common list and the returned list is discarded; nothing
	 * here clears that list, so repeated calls add duplicates.
	 */
	public void initCommonClassBeforeSticks(int count) {
		String url = MyConstance.GET_STICKS_BEFORE;
		String strlResult = MyHttpHelper.sendPost(url, "count=" + count);
		if (strlResult != "") {
			parserStickData(strlResult, true);
		}
	}

	public ArrayList<GoodsStick> getCommonDetailClassStick(int classId) {
		ArrayList<GoodsStick> newArrayList = new ArrayList<GoodsStick>();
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

	// 解析json
	private String parserData(Context context, String result, boolean isSave) {
		String strResult = null;
		goodsClassArrayList.clear();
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
					goodsClassArrayList.add(goodsClass);
				}
				strResult = strContent;
				if (isSave) {
					MyPreferenceUtil.setAllStickClassContent(context, result);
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
	 * A missing field in any record makes the whole call return null, dropping the records already
	 * read, though items already appended to the common list stay there.
	 */
	private ArrayList<GoodsStick> parserStickData(String result,
			boolean isCommon) {
		ArrayList<GoodsStick> newGoodsSticksArrayList = new ArrayList<GoodsStick>();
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
								.getString("thumbnail_url");
						String imgUrl = template.getString("img_url");
						GoodsStick goodsStick = new GoodsStick(-1, id, classId,
								name, score);
						goodsStick.setThumbnailUrl(thumbnailUrl);
						goodsStick.setImgUrl(imgUrl);
						goodsStick.setGroupIdRules(groupRules);
						goodsStick.setClassPath(classPath);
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
}
