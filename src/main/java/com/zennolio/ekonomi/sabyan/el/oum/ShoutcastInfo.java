package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * The statistics a Shoutcast server gives on its 7.html page: one line of seven comma-separated
 * values, current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, for example "12,1,30,100,9,128,Morning Show".
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo UNKNOWN = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Stream status: 1 while a source feeds the stream, 0 when it is off the air. */
    public final int online;
    public final int currentListeners;
    /** The unique listeners, told apart by address. */
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no info"; callers compare with it by identity.
     */
    public static ShoutcastInfo unknown() {
        return UNKNOWN;
    }

    /**
     * The title the server gives for what it plays now; empty when it gives none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page. The values are the text between "<body>" and "</body>". The song title
     * is the rest of the line, so it may hold commas. A page without a body, with fewer than seven
     * values, or with a figure that is not a whole number is not statistics: that gives null.
     */
    static ShoutcastInfo parse(String html) {
        final int start = html.indexOf("<body>");
        final int end = html.indexOf("</body>");
        if(start<0 || end<start) {
            return null;
        }
        final String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        if(values.length<7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
                                     Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                                     Integer.parseInt(values[4]), Integer.parseInt(values[5]),
                                     values[6]);
        }
        catch(NumberFormatException e) {
            return null;
        }
    }
}
