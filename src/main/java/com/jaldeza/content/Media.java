package com.jaldeza.content;

import java.io.Serializable;
import java.util.List;

/**
 * One recipe of the book. The id is its index in the book's list of recipes.
 */
public class Media implements Serializable {
    /**
     * Serializable so a Media can travel whole in an Intent extra. The id is the index into the
     * book's recipes, not a key from the server.
     */
    private final int id;
    private final String title;
    private final List<String> content;
    private final String imagePath;
    private final String keyword;
    private final ModerationStatus moderationStatus;

    public Media(int id, String title, List<String> content, String imagePath, String keyword,
                 ModerationStatus moderationStatus) {
        this.id = id;
        this.title = title;
        // The list is stored as passed, so later changes to the caller's list show through
        // getContent.
        this.content = content;
        this.imagePath = imagePath;
        this.keyword = keyword;
        this.moderationStatus = moderationStatus;
    }

    public int getId() { return id;}
    public String getTitle() { return title;}
    /**
     * Blocks in order: a text, or the name of an image under assets/images without ".png".
     */
    public List<String> getContent() { return content;}
    public String getImagePath() { return imagePath;}
    public String getKeyword() { return keyword;}
    public ModerationStatus getModerationStatus() { return moderationStatus;}
}
