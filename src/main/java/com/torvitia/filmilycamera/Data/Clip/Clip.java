/*
 * Holds one recorded clip's details for ClipBuffer, which stores clips through Gson, so field
 * names double as JSON keys and renaming one leaves already stored entries without that value.
 */
package com.torvitia.filmilycamera.Data.Clip;

import java.util.ArrayList;
import java.util.List;

public class Clip {
    private Integer id;
    private String filmilyToken;
    private String file;
    private double duration;
    private int numberOfParts;
    private String deviceId;
    private Long startTime;
    private boolean frontCamera;
    private String metaData;
    /**
     * Starts empty for a clip built here; Gson fills it from stored JSON.
     */
    private List<Snippet> snippets = new ArrayList<>();

    /**
     * The constructor takes no snippets, so new clips start with an empty list; afterwards only id
     * and file can be changed through setters.
     */
    public Clip(Integer id,
                String filmilyToken,
                String file,
                double duration,
                int numberOfParts,
                String deviceId,
                Long startTime,
                boolean frontCamera,
                String metaData) {
        this.id = id;
        this.filmilyToken = filmilyToken;
        this.file = file;
        this.duration = duration;
        this.numberOfParts = numberOfParts;
        this.deviceId = deviceId;
        this.startTime = startTime;
        this.frontCamera = frontCamera;
        this.metaData = metaData;
    }

    /**
     * The id is a boxed Integer, so a clip may carry no id (null).
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFilmilyToken() {
        return filmilyToken;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public double getDuration() {
        return duration;
    }

    public int getNumberOfParts() {
        return numberOfParts;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public String getMetaData() {
        return metaData;
    }

    /**
     * Returns the live list, so adding to it changes this clip and what ClipBuffer stores if the
     * clip is written again.
     */
    public List<Snippet> getSnippets() {
        return snippets;
    }
}
