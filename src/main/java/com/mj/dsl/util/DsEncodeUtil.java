/*
 * Packs a data source's connection fields into one string and turns it into a Base64 token keyed
 * by a creation time and a data-source id, and turns such a token back into a DsInfoDto. encode
 * joins the fields, derives a key with makeKey and calls dencode in mode 0; decode derives the
 * same key, calls dencode in mode 1 and splits the plain text back into fields. dencode adds an
 * 8-character MD5 check value when encoding and, when decoding, returns the text only if that
 * check matches. Both sides must use the same ctime and id, or decode returns null.
 */
package com.mj.dsl.util;

import com.alibaba.fastjson.util.Base64;
import com.mj.dsl.dto.DsInfoDto;

import java.io.IOException;

public class DsEncodeUtil {

    /**
     * 构建数据源加密字符
     *
     * @param ds         数据源详情
     * @param ctime      秒级时间
     * @param dsSourceId 数据源id
     */
    public static String encode(DsInfoDto ds, Integer ctime, Integer dsSourceId) throws IOException {
        // ctime is turned into text because decode receives it as a String, and both sides must
        // hash identical input to get the same key.
        String key = makeKey(ctime + "", dsSourceId);
        StringBuffer encodeStr = new StringBuffer();
        encodeStr.append(ds.getDataSourceName()).append("").append(ds.getDbType()).append("")
                .append(ds.getHost()).append("").append(ds.getPort()).append("").append(ds.getDbUser())
                .append("").append(ds.getDbPassword()).append("").append(ds.getDbName()).append("")
                .append(ds.getCashDuration());
        // Mode 0 returns Base64 text covering the check value and the payload.
        return dencode(encodeStr.toString(), 0, key);
    }


    /**
     * 解码数据源
     *
     * @param config   数据源密文
     * @param ctime    秒级时间
     */
    public static DsInfoDto decode(String config, String ctime, int dsSource) throws IOException {
        String dsStr = dencode(config, 1, makeKey(ctime, dsSource));
        if (StringUtil.isBlank(dsStr))
            return null;
        // Fields are read back in the order encode appended them: name, type, host, port, user,
        // password, database name, cash duration.
        String[] infos = dsStr.split("");
        DsInfoDto ds = new DsInfoDto();
        ds.setDataSourceName(infos[0]);
        // Type and port are parsed as integers, so a non-numeric value throws
        // NumberFormatException.
        ds.setDbType(Integer.valueOf(infos[1]));
        ds.setHost(infos[2]);
        ds.setPort(Integer.valueOf(infos[3]));
        ds.setDbUser(infos[4]);
        ds.setDbPassword(infos[5]);
        ds.setDbName(infos[6]);
        ds.setCashDuration(infos[7]);

        return ds;
    }

    /**
     * 构建md5字符
     *
     * @param ctime      秒级时间
     * @param dsSourceId 数据源id
     */
    public static String makeKey(String ctime, int dsSourceId) {
        // The id is placed on both sides of ctime before hashing; for example, id 8 and ctime
        // "100" hash the text "81008".
        String tmp = dsSourceId + ctime + dsSourceId;
        String key = StringUtil.md5(tmp);
        // The window start is the id modulo 15, so ids that differ by 15 cut the same 15
        // characters; for id 8 the key is characters 8 to 22 of the hash.
        int start = dsSourceId % 15;
        key = key.substring(start, start + 15);
        return key;
    }

    /**
     * 编码解码
     *
     * @param operation 1为解密 0为编码
     * @throws IOException
     */
    public static String dencode(String str, Integer operation, String key) throws IOException {
        byte[] bt = null;
        // The key is hashed again, and this hash both seeds the keystream and salts the check
        // value.
        String md5Key = StringUtil.md5(key);
        int keyLen = md5Key.length();
        if (operation == 1) {
            bt = Base64.decodeFast(str);
        } else if (operation == 0) {
            // Encoding puts the first 8 characters of md5(plain text + md5Key) in front of the
            // plain text so decoding can verify the result.
            String md5Str = StringUtil.md5(str + md5Key).substring(0, 8) + str;
            bt = md5Str.getBytes();
        }
        for (int i = 0; i < bt.length; i++) {
            // Each input byte is cut to its low 7 bits before mixing.
            byte newB = (byte) (bt[i] & 0x7f);
            bt[i] = newB;
        }
        int strLen = bt.length;
        StringBuffer result = new StringBuffer();
        Integer[] rndKey = new Integer[256];
        Integer[] box = new Integer[256];
        // RC4-style key scheduling begins here: box starts as the identity permutation of 0..255,
        // and rndKey repeats the characters of md5Key.
        for (int i = 0; i < 256; i++) {
            rndKey[i] = (int) md5Key.charAt(i % keyLen);
            box[i] = i;
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + box[i] + rndKey[i]) % 256;
            int tmp = box[i];
            box[i] = box[j];
            box[j] = tmp;
        }

        int counter = 0;
        j = 0;
        // Each step swaps two box entries, picks one keystream byte, XORs it with the input byte
        // and keeps 7 bits, so every output char is in 0..127.
        for (int i = 0; i < strLen; i++) {
            counter = (counter + 1) % 256;
            j = (j + box[counter]) % 256;
            int tmp = box[counter];
            box[counter] = box[j];
            box[j] = tmp;
            int keyByte = box[(box[counter] + box[j]) % 256];
            byte outByte = (byte) ((byte) (bt[i] ^ keyByte) & 0x7f);
            char outChar = (char) outByte;
            result.append(outChar);
        }
        String retStr = result.toString();

        // The first 8 characters are the check value and the rest is the payload; decode compares
        // that check value against a hash it computes again from the payload.
        String substr = retStr.substring(0, 8);
        String ret = retStr.substring(8);
        String substrKey = StringUtil.md5(ret + md5Key).substring(0, 8);
        if (operation == 1) {
            // On a mismatch, for example a wrong ctime or id, the empty result makes decode return
            // null.
            if (substr.equals(substrKey)) {
                return ret;
            } else {
                return "";
            }

        } else if (operation == 0) {
            return org.apache.commons.codec.binary.Base64.encodeBase64String(retStr.getBytes())
                    .replace("", "");
        } else {
            return "";
        }

    }

    public static void main(String[] args) {
        try {
            String mi = "";
            String ctime = "";
            int uid = 3;
            String res = dencode(mi, 1, DsEncodeUtil.makeKey(ctime, 8888));
            System.out.println("" + res);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
