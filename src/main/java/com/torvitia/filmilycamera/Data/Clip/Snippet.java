package com.torvitia.filmilycamera.Data.Clip;

/**
 * One part file of a clip, stored inside Clip; Gson writes and reads these fields by reflection,
 * so renaming a field changes the stored JSON.
 */
public class Snippet {
    /**
     * The server's snippet id; boxed so it is null until the snippet record is created.
     */
    private Integer id;
    /**
     * Has no setter, so a snippet's file never changes after construction; only id and uploaded
     * are changed later.
     */
    private String file;
    private boolean uploaded;

    public Snippet(Integer id, String file, boolean uploaded) {
        this.id = id;
        this.file = file;
        this.uploaded = uploaded;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFile() {
        return file;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
