package com.garvevik.bell;

/**
 * The figures of a SHOUTcast server's statistics page (/7.html) for one live stream.
 */
public class StreamMetadata {

    /**
     * parse never returns this instance, so a parsed page of all zeros is still a different
     * object.
     */
    private static final StreamMetadata NONE = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String streamTitle;
    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    private StreamMetadata(String streamTitle, int status, int currentListeners, int uniqueListeners,
                           int peakListeners, int maxListeners, int bitrate) {
        this.streamTitle = streamTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one instance that stands for "no metadata"; callers compare with it by identity.
     */
    public static StreamMetadata none() {
        return NONE;
    }

    /**
     * Reads the line inside the page's body,
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
     * where the song title may itself contain commas. Null when the page does not hold such a line.
     */
    static StreamMetadata parse(String html) {
        // The first "<body>" is used. Matching is case-sensitive, so "<BODY>" yields null.
        final int start = html.indexOf("<body>");
        // Searching from start skips a "</body>" that comes before "<body>". With start at -1 the
        // search covers the whole page, and the check below rejects it.
        final int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas of the song title in fields[6]. For example,
        // "3,1,10,100,5,128,Song, Part 2" gives 3 current listeners and the title "Song, Part 2".
        final String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means the body is not the statistics line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Fields are mapped by their position in the line, not in the order of the
            // constructor's parameters.
            return new StreamMetadata(fields[6].trim(),
                                      Integer.parseInt(fields[1].trim()),
                                      Integer.parseInt(fields[0].trim()),
                                      Integer.parseInt(fields[4].trim()),
                                      Integer.parseInt(fields[2].trim()),
                                      Integer.parseInt(fields[3].trim()),
                                      Integer.parseInt(fields[5].trim()));
        }
        catch (NumberFormatException e) {
            // A single non-numeric figure rejects the whole line.
            return null;
        }
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * 1 while the stream is up, 0 when the server has no source.
     */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
