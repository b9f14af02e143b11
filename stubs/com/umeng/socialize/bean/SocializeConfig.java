// Stand-in for the Umeng social SDK: the service configuration (nothing to configure here).
package com.umeng.socialize.bean;

public class SocializeConfig {
}
