package com.nd.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TmpBasePinyinTest {
    @Test
    public void pinyin() {
        long t0 = System.currentTimeMillis();
        String a = HanziToPinyin.getPinYin("中国移动客服 10086");
        long t1 = System.currentTimeMillis();
        String b = HanziToPinyin.getPinYinFirstChar("中国移动客服 10086");
        String c = HanziToPinyin.getPinYin("单雄信吕布");
        long t2 = System.currentTimeMillis();
        System.out.println("PINYIN " + a + " " + b + " " + c + " first=" + (t1 - t0) + "ms then=" + (t2 - t1));
        assertEquals("ZHONGGUOYIDONGKEFU10086", a);
        assertEquals("ZGYDKF10086", b);
    }
}
