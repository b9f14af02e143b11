// Stand-in for the Umeng social SDK: the entity a result refers to (nothing is kept in it).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
