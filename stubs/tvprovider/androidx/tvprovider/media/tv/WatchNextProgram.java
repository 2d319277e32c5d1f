/*
 * Stand-in for androidx.tvprovider's WatchNextProgram, which the registry does not serve. Its
 * Builder takes only the fields WatchNext sets and writes them under the platform's
 * android.media.tv.TvContract.WatchNextPrograms column names.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

public final class WatchNextProgram {
    private final ContentValues values;

    private WatchNextProgram(ContentValues values) { this.values = values; }

    /** A copy of the program's columns, ready for insert or update. */
    public ContentValues toContentValues() { return new ContentValues(values); }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setType(int type) {
            values.put(WatchNextPrograms.COLUMN_TYPE, type); return this;
        }
        public Builder setWatchNextType(int type) {
            values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type); return this;
        }
        public Builder setLastEngagementTimeUtcMillis(long millis) {
            values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, millis); return this;
        }
        public Builder setTitle(String title) {
            values.put(WatchNextPrograms.COLUMN_TITLE, title); return this;
        }
        public Builder setInternalProviderId(String id) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id); return this;
        }
        /**
         * A null uri throws a NullPointerException here and in setPosterArtUri in this stub,
         * unlike the androidx Builder, which stores a null value in the column when it is given a
         * null uri.
         */
        public Builder setIntentUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_INTENT_URI, uri.toString()); return this;
        }
        public Builder setSeasonNumber(int number) {
            values.put(WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(number)); return this;
        }
        public Builder setEpisodeNumber(int number) {
            values.put(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(number)); return this;
        }
        public Builder setEpisodeTitle(String title) {
            values.put(WatchNextPrograms.COLUMN_EPISODE_TITLE, title); return this;
        }
        public Builder setDurationMillis(int millis) {
            values.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, millis); return this;
        }
        public Builder setLastPlaybackPositionMillis(int millis) {
            values.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, millis); return this;
        }
        public Builder setPosterArtUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri.toString()); return this;
        }
        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio); return this;
        }

        public WatchNextProgram build() { return new WatchNextProgram(new ContentValues(values)); }
    }
}
