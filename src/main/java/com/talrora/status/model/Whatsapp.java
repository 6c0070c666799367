package com.talrora.status.model;

/**
 * One media file of a list: the name shown, the type (the file's extension) and its path.
 */
public class Whatsapp {

    private final String name;
    private final String type;
    private final String path;

    /**
     * type is the extension without its dot; copyFile adds the dot between name and type.
     */
    public Whatsapp(String name, String type, String path) {
        this.name = name;
        this.type = type;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
