/*
 * Encodes a data-source config and decodes it back. The encoded text must not show the user name,
 * and comparing the JSON forms requires every serialized field to survive, including the password
 * with its quote, comma and non-ASCII characters.
 */
package com.mj.dsl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.mj.dsl.dto.DsInfoDto;

public class EncodeUtilTest {

	@Test
	public void dataSourceConfigRoundTrip() throws Exception {
		DsInfoDto ds = new DsInfoDto();
		ds.setDataSourceName("6ZSA5ZSu");
		ds.setDbType(0);
		ds.setHost("127.0.0.1");
		ds.setPort(3306);
		ds.setDbUser("root");
		ds.setDbPassword("p'w,密码");
		ds.setDbName("销售");
		ds.setCashDuration("0");

		String mi = EncodeUtil.encode(ds);
		assertFalse(mi.contains("root"));

		DsInfoDto back = JSON.parseObject(EncodeUtil.decode(mi), DsInfoDto.class);
		assertEquals(JSON.toJSONString(ds), JSON.toJSONString(back));
	}
}
