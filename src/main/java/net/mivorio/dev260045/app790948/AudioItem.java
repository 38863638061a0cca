package net.mivorio.dev260045.app790948;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its URI (an asset path or a URL) and its kind.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track a playlist holds, parsed from the RadioNNNNNN_track_types arrays. */
    public enum Type {
        /** Packaged with the app under the playlist folder: "asset". */
        ASSET("asset"),
        /** A live radio stream: "stream". */
        LIVE_STREAM("stream"),
        /** An audio file on a server, which can be downloaded to the cache: "remote". */
        REMOTE("remote"),
        /** An online playlist file whose tracks the playlist manager fetches: "playlist". */
        ONLINE_PLAYLIST("playlist");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named by a track-types entry; unknown words are remote files. */
        public static Type fromWord(String word) {
            for (Type type : values()) {
                // Compared trimmed and case-insensitively: " Stream " gives LIVE_STREAM, while
                // null, "" and "video" give REMOTE.
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * Recognised by identity in areSame; another item built with the same empty fields is not
     * treated as empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this(title, description, uri, type, "", "", "");
    }

    public AudioItem(String title, String description, String uri, Type type,
                     String artist, String album, String year) {
        // Null texts become "", so the getters and the string checks below never meet null.
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.uri = uri == null ? "" : uri;
        this.type = type;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A file on a server, which the cache can download; live streams never are. */
    public boolean isDownloadable() {
        // A REMOTE item with an empty URI is not downloadable.
        return type == Type.REMOTE && !TextUtils.isEmpty(uri);
    }

    /** Whether the URI is a web address worth adding to the share text. */
    public boolean hasShareableUri() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** Same track: same kind and URI. Null-safe; the empty item matches no real item. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a == EMPTY || b == EMPTY) {
            return false;
        }
        // Title, description and tags are ignored, so two items with the same kind and URI count
        // as one track.
        return a.type == b.type && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // Written by name, so renaming a constant makes valueOf throw for parcels written before
        // the rename.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
