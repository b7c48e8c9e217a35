/*
 * Static helpers that turn JSON array text, parsed with fastjson, into object arrays, lists of
 * longs, id-to-type maps and lists of inner lists, plus null-or-empty checks for lists.
 */
package com.mj.dsl.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArrayListUtil {
	
	/**
	 * Null and an empty list both count as blank; isNotBlank below returns the exact negation.
	 */
	public static boolean isBlank(List list) {
		if (list == null || list.size() == 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isNotBlank(List list) {
		if (list == null || list.size() == 0) {
			return false;
		}
		return true;
	}
	
	public static Object[] jsonToArray(String params) {
		JSONArray array = JSONArray.parseArray(params);
		return array.toArray();
	}
	
	public static List<Long> jsonToList(String params) {
		List<Long> list = new ArrayList<Long>();
		JSONArray array = JSONArray.parseArray(params);
		Object[] objects = array.toArray();
		for (Object object : objects) {
			// Each element is converted through its text, so [1,"2"] gives [1, 2]. A null or
			// non-integer element such as 1.5 throws.
			list.add(Long.valueOf(object.toString()));
		}
		return list;
	}
	
	public static Map<Long, Integer> jsonArrayToMap(String params) {
		Map<Long, Integer> resultMap = new HashMap<Long, Integer>();
		JSONArray array = JSONArray.parseArray(params);
		Object[] objects = array.toArray();
		for (Object object : objects) {
			// Each element is reparsed as an object whose id and type become key and value. A
			// missing key throws, and a repeated id keeps the last type, e.g.
			// [{id:7,type:1},{id:7,type:2}] gives {7=2}.
			JSONObject jsonObject = JSONObject.parseObject(object.toString());
			if (jsonObject != null) {
				long resourceId = Long.valueOf(jsonObject.get("id").toString());
				int resourceType = Integer.valueOf(jsonObject.get("type").toString());
				resultMap.put(resourceId, resourceType);
			}
		}
		return resultMap;
	}
	
    public static List<List<Integer>> parseStringToLists(String params) {  
        List<List<Integer>> result = new ArrayList<List<Integer>>();  
        List<List> temp = JSONObject.parseArray(params,List.class);  
        if (temp != null) {  
            for (List list : temp) {  
                // The cast is unchecked, so inner elements stay as fastjson produced them and are
                // not converted to Integer.
                List<Integer> itemList = (List<Integer>) list;  
                result.add(itemList);  
            }  
        }  
        return result;  
    }
	
	public static void main(String[] args) {
		String text = "[[1,3][2,4]]";
		parseStringToLists(text);
		
	}
	  
	public static List<String> arrayToStringList(String[] params) {
		List<String> list = new ArrayList<String>();
		// Copies the elements in array order; a null array throws NullPointerException.
		for (String item : params) {
			list.add(item);
		}
		return list;
	}

}
