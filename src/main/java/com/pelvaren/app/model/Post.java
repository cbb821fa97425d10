/*
 * Read-only holder for one post of the server's JSON. It has no setters, so values arrive only
 * through deserialization and leave through the getters. Its fields match the server-side part of
 * the Article entity. Article's status and dateLocal, and its liked, deleted, favorite and
 * readLater flags, have no counterpart here.
 */
package com.pelvaren.app.model;

import java.util.List;

/**
 * One post of the server's JSON, as Gson fills it.
 */
public class Post {

    /**
     * An int here, while Article's id is a long key.
     */
    private int id;
    private String title;
    private String excerpt;
    private String content;
    private int authorId;
    /**
     * Dates stay as the server's strings; nothing in this class parses them.
     */
    private String date;
    private String modifiedDate;
    private String link;
    private String slug;
    private String commentStatus;
    private String thumbnail;
    private String thumbnailSmall;
    private String thumbnailMedium;
    private String thumbnailLarge;
    private int likesCount;
    private int commentsCount;
    private int viewsCount;
    /**
     * Null when the JSON has no categories key, since Gson leaves absent fields at their default.
     */
    private List<Categories> categories;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getContent() {
        return content;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getDate() {
        return date;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public String getLink() {
        return link;
    }

    public String getSlug() {
        return slug;
    }

    public String getCommentStatus() {
        return commentStatus;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnailSmall() {
        return thumbnailSmall;
    }

    public String getThumbnailMedium() {
        return thumbnailMedium;
    }

    public String getThumbnailLarge() {
        return thumbnailLarge;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public List<Categories> getCategories() {
        return categories;
    }

    /**
     * A category as nested in a post; unlike the Category entity, it has no parent or count.
     */
    public static class Categories {

        private int id;
        private String name;
        private String slug;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSlug() {
            return slug;
        }
    }
}
