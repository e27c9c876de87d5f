/*
 * Plain data holder for one video record, filled once through its constructor and read back
 * through getters, with no setters.
 */
package com.obvatra.biks.entertainmenttube.model;

public class Video {
    private int id;
    private String title;
    private String key;
    private int time;
    private String releaseTime;
    private String url;
    /**
     * Kept as an int flag; in the detail screen's tests, 1 shows the external play path and 0 the
     * embedded player.
     */
    private int playOutside;
    private String image;

    public Video(int id, String title, String key, int time, String releaseTime, String url, int playOutside, String image) {
        this.id = id;
        this.title = title;
        this.key = key;
        this.time = time;
        this.releaseTime = releaseTime;
        this.url = url;
        this.playOutside = playOutside;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public int getPlayOutside() {
        return playOutside;
    }

    public String getImage() {
        return image;
    }
}
