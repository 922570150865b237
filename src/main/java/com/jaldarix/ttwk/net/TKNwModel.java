/*
 * Holds the JSON shapes exchanged with the server. Every request extends Request and carries a
 * Headers object under tk_headers, and every response extends Response and may carry an ErrorInfo
 * under tk_error. The other classes are nested payload parts: images hold thumbnails; users and
 * videos each extend a short form; videos also hold images and tags, and resources hold a preview
 * image. Most fields are reachable only through getters; the few setters let client code fill
 * requests or adjust parsed values.
 */
package com.jaldarix.ttwk.net;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON model shared by every request and response; each key is the field's name.
 */
public final class TKNwModel {
    /**
     * Client and device identification plus a token, attached to a request through
     * Request.setTk_headers.
     */
    public static class Headers {
        private String osType;
        private String appId;
        private String appVer;
        private String deviceId;
        private String token;
        private String channel;

        public void setOsType(String osType) {
            this.osType = osType;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAppVer(String appVer) {
            this.appVer = appVer;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }
    }

    public static class Request {
        /**
         * Null until setTk_headers is called.
         */
        private Headers tk_headers;

        public Headers getTk_headers() {
            return tk_headers;
        }

        public void setTk_headers(Headers tk_headers) {
            this.tk_headers = tk_headers;
        }
    }

    /**
     * Only getters: code and msg come from parsed JSON and cannot be set by client code.
     */
    public static class ErrorInfo {
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }

    public static class Response {
        /**
         * Read through getTk_error; with no setter, only parsing fills it.
         */
        private ErrorInfo tk_error;

        public ErrorInfo getTk_error() {
            return tk_error;
        }
    }

    /**
     * A thumbnail entry pairing the int w with a url.
     */
    public static class ImageThumbnail {
        private int w;
        private String url;

        public int getW() {
            return w;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * An image's url plus its ImageThumbnail list; the getter returns the stored list, not a copy.
     */
    public static class Image {
        private String url;
        private List<ImageThumbnail> thumbnails;

        public String getUrl() {
            return url;
        }

        public List<ImageThumbnail> getThumbnails() {
            return thumbnails;
        }
    }

    /**
     * Only tagId has a setter, so a tag built by client code carries just an id and a null type.
     */
    public static class Tag {
        private String tagId;
        // "grade" or "subject"
        private String type;

        public String getTagId() {
            return tagId;
        }

        public void setTagId(String tagId) {
            this.tagId = tagId;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Compact user form, used for video authors; the avatar is the only field without a setter.
     */
    public static class UserShort {
        private String userId;
        private String name;
        private Image avatar;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Image getAvatar() {
            return avatar;
        }
    }

    /**
     * Full user profile: the short form plus a school, the followed tags, and a follow count that
     * client code may change.
     */
    public static class User extends UserShort {
        private String school;
        private ArrayList<Tag> followTags;
        private int followUserNum;

        public String getSchool() {
            return school;
        }

        public ArrayList<Tag> getFollowTags() {
            return followTags;
        }

        public int getFollowUserNum() {
            return followUserNum;
        }

        public void setFollowUserNum(int followUserNum) {
            this.followUserNum = followUserNum;
        }
    }

    /**
     * Compact video form; like has a setter so the count can be adjusted after parsing.
     */
    public static class VideoShort {
        private String videoId;
        private String name;
        private UserShort author;
        // ms, also the paging cursor
        private long createTime;
        private Image screenshot;
        // ms
        private long length;
        private ArrayList<Tag> tags;
        private int like;

        public String getVideoId() {
            return videoId;
        }

        public String getName() {
            return name;
        }

        public UserShort getAuthor() {
            return author;
        }

        public long getCreateTime() {
            return createTime;
        }

        public Image getScreenshot() {
            return screenshot;
        }

        public long getLength() {
            return length;
        }

        public ArrayList<Tag> getTags() {
            return tags;
        }

        public int getLike() {
            return like;
        }

        public void setLike(int like) {
            this.like = like;
        }
    }

    /**
     * Full video: the short form plus playUrl and shareUrl.
     */
    public static class Video extends VideoShort {
        private String playUrl;
        private String shareUrl;

        public String getPlayUrl() {
            return playUrl;
        }

        public String getShareUrl() {
            return shareUrl;
        }
    }

    /**
     * A stored item described by name, exName, size, createTime, preview image and url; name is
     * the only field with a setter.
     */
    public static class Resource {
        private String resourceId;
        private String name;
        // 0 file, otherwise folder
        private int type;
        private String exName;
        private long size;
        private long createTime;
        private Image preview;
        private String url;

        public String getResourceId() {
            return resourceId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getExName() {
            return exName;
        }

        public long getSize() {
            return size;
        }

        public long getCreateTime() {
            return createTime;
        }

        public Image getPreview() {
            return preview;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Declares no fields, so an instance holds no data.
     */
    public static class GroupShort {
    }
}
