/*
 * Posts a class tag to the child-class endpoint and returns the raw reply text without parsing it.
 */
package com.syvolin.manager;

import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.MyConstance;

public class GoodsClassFactory {

	public static String getAllClassChildClasses(String classTag){
		String result = MyHttpHelper.sendPost(MyConstance.GET_CLASS_ALL_CHILD_CLASS, "class_tag=" + classTag);
		return result;
	}
}
