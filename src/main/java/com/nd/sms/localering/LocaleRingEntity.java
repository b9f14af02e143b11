package com.nd.sms.localering;

/**
 * 本地铃声. type: "0" 系统铃声, "1" 下载的铃声, "100" 当前铃声; size holds the duration in ms.
 */
public class LocaleRingEntity {
    private int id;
    private String name;
    private String size;
    private String type;
    private String uri;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
