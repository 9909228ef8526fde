/*
 * Holds one page of news items: each item carries an id, a title, a thumbnail, an activity flag,
 * its display time text and a nested Detail holding its summary.
 */
package io.dcloud;

import java.util.List;

/**
 * One page of news items.
 */
public class InformationBean {
    /**
     * Nothing in this class assigns the fields, so an absent list reads as null and must be
     * checked before iterating.
     */
    private List<ItemInfo> data;

    public List<ItemInfo> getData() {
        return data;
    }

    public static class ItemInfo {
        private int id;
        private String title;
        private String thumb;
        private int is_activity;
        private String publish_time_text;
        private Detail detail;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getThumb() {
            return thumb;
        }

        public int getIs_activity() {
            return is_activity;
        }

        public String getPublish_time_text() {
            return publish_time_text;
        }

        public Detail getDetail() {
            return detail;
        }
    }

    public static class Detail {
        private String summary;

        public String getSummary() {
            return summary;
        }
    }
}
