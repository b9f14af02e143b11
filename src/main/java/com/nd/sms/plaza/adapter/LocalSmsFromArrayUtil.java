/*
 * Maps SMS category ids to display names, and display names to romanized names, through three
 * parallel arrays in which position i of each array describes the same category.
 */
package com.nd.sms.plaza.adapter;

public class LocalSmsFromArrayUtil {
	public static final String[]  COMMONSMS_TYPE_NAME = { 
		"祝福模板", //9
		"爱情",  //11
		"文学", //12
		"搞笑整蛊", //13
		"健康", //14
		"测试", //15
		"星座运势", //16
		"美食", //17
		"人生格言", //18
		"职场", //19
		"旅游", //20
		"影视娱乐", //21
		"美容", //22
		"小故事", //23
		"生活小技巧", //24
		"股市小技巧", //25
		"名人小传", //26
		"追女宝典", //27
		"算命相关", //28
		"运动体育", //29
		"创业经商", //30
		"销售圣经", //31
		"英文"  //32
		};
	
	/**
	 * The ids skip 10, so an array position cannot be found by subtracting a constant from the id.
	 */
	public static final int[] COMMONSMS_TYPE_ID = {
		9, 11, 12, 13, 14,
		15, 16, 17, 18, 19,
		20, 21, 22, 23, 24,
		25, 26, 27, 28, 29,
		30, 31, 32};
	public static final String[]  COMMONSMS_TYPE_ENNAME = { 
		"zhufu", //9
		"aiqing",  //11
		"wenxue", //12
		"gaoxiao", //13
		"jiankang", //14
		"ceshi", //15
		"xingzuo", //16
		"meishi", //17
		"geyan", //18
		"zhichang", //19
		"lvyou", //20
		"yingshi", //21
		"meirong", //22
		"gushi", //23
		"shenghuo", //24
		"gushijiqiao", //25
		"mingren", //26
		"zuinv", //27
		"suanmin", //28
		"tiyu", //29
		"chuangye", //30
		"xiaoshou", //31
		"yingwen"  //32
		};
	public static String getTypeName(int typeId) {
		String name = "";
		// Linear scan that returns the first matching name, or "" when the id is absent; for
		// example, 12 gives "文学" and 10 gives "".
		for(int i = 0; i < COMMONSMS_TYPE_ID.length; i++) {
			if(COMMONSMS_TYPE_ID[i] == typeId) {
				name = COMMONSMS_TYPE_NAME[i];
				break;
			}
		}
		return name;
	}
	
	public static String getTypeEnName(String typeNameCn) {
		String name = "";
		for(int i = 0; i < COMMONSMS_TYPE_NAME.length; i++) {
			// Matches case-insensitively against COMMONSMS_TYPE_NAME and returns the romanized
			// entry at the same position, or "" if nothing matches.
			if(COMMONSMS_TYPE_NAME[i].equalsIgnoreCase(typeNameCn)) {
				name = COMMONSMS_TYPE_ENNAME[i];
				break;
			}
		}
		return name;
	}
	
}
