/*
 * Encodes a data source description into a cipher string and decodes it back. Both directions pass
 * JSON through DsEncodeUtil.dencode under one fixed key, with mode 0 to encode and 1 to decode.
 * The class also splits strings into pieces of a fixed length.
 */
package com.mj.dsl.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mj.dsl.dto.DsInfoDto;

/**
 * 数据源配置的编码与解码，编码方式见 DsEncodeUtil.dencode
 */
public class EncodeUtil {

	/**
	 * The same key serves both directions, so text encoded here decodes only with this key.
	 */
	private static final String DS_CONFIG_KEY = "mj_ds_config";

	/**
	 * 数据源详情编码为密文
	 */
	public static String encode(DsInfoDto ds) throws IOException {
		// dencode keeps 7 bits of each byte: non-ASCII characters are written as json unicode escapes
		String json = JSON.toJSONString(ds, SerializerFeature.BrowserCompatible);
		return DsEncodeUtil.dencode(json, 0, DS_CONFIG_KEY);
	}

	/**
	 * 解码，返回明文（数据源详情的json），校验不通过时为空串
	 */
	public static String decode(String mi) throws IOException {
		return DsEncodeUtil.dencode(mi, 1, DS_CONFIG_KEY);
	}

	/**
	 * 按长度切分字符串，最后一段可能不足len
	 */
	public static String[] splitString(String str, int len) {
		// Ceiling division, so len must be positive. For example, length 10 and len 4 give count 3
		// and the parts "abcd", "efgh", "ij"; an empty string gives zero parts.
		int count = (str.length() + len - 1) / len;
		String[] parts = new String[count];
		for (int i = 0; i < count; i++) {
			parts[i] = str.substring(i * len, Math.min(str.length(), (i + 1) * len));
		}
		return parts;
	}
}
