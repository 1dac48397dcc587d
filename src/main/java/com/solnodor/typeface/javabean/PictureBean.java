package com.solnodor.typeface.javabean;

/**
 * 相册中的一项: a picture or a video found in MediaStore, one page in PictureActivity.
 */
public class PictureBean {
    /**
     * 图片 (the default type)
     */
    public static final int PICTURE = 0;
    /**
     * 视频
     */
    public static final int VIDEO = 1;

    private String id;
    private String name;
    /**
     * File path; Glide loads the picture, or the video's cover, from it and sharing sends it.
     */
    private String path;
    /**
     * Path the video page plays; set for videos only.
     */
    private String urlPath;
    /**
     * File time in milliseconds, used to put the newest first.
     */
    private long createTime;
    private int type = PICTURE;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
