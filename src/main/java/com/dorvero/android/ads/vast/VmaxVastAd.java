package com.dorvero.android.ads.vast;

import com.dorvero.android.ads.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An in-stream video ad: the VAST markup that the game's own player plays, with the facts read
 * from it. Times are whole seconds.
 */
public class VmaxVastAd implements Constants.VideoAdParameters {

    private String vastMarkup;
    private final int duration;
    private final int skipOffset;
    private final String mediaFileUrl;

    /** Reads the markup; throws when it is not VAST with a media file. */
    public VmaxVastAd(String vastMarkup) throws Exception {
        this.vastMarkup = vastMarkup;
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(vastMarkup.getBytes(StandardCharsets.UTF_8)));
        // Only the first MediaFile is used. The whitespace VAST often puts around its URL is
        // trimmed.
        Node mediaFile = document.getElementsByTagName(VAST_MEDIA_FILE).item(0);
        if (mediaFile == null || mediaFile.getTextContent().trim().isEmpty()) {
            throw new IllegalArgumentException("VAST without a media file");
        }
        mediaFileUrl = mediaFile.getTextContent().trim();
        Node durationNode = document.getElementsByTagName(VAST_DURATION).item(0);
        // Without a Duration the duration is 0, which also makes any percent skip offset 0.
        duration = durationNode == null ? 0 : parseTime(durationNode.getTextContent().trim(), 0);
        Element linear = (Element) document.getElementsByTagName(VAST_LINEAR).item(0);
        // A Linear without skipoffset gives "", and so 0. For example, 25% of a 30 s duration is
        // 7.5, rounded to 8.
        skipOffset = linear == null ? 0 : parseTime(linear.getAttribute(VAST_SKIP_OFFSET).trim(), duration);
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in seconds, or "n%" of the duration; "" is 0. */
    static int parseTime(String time, int duration) {
        if (time.isEmpty()) {
            return 0;
        }
        if (time.endsWith("%")) {
            return Math.round(duration * Float.parseFloat(time.substring(0, time.length() - 1)) / 100);
        }
        String[] parts = time.split(":");
        // The fraction of a second is dropped: "00:00:15.500" is 15, and "01:02:03" is 3723.
        return (int) (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Float.parseFloat(parts[2]));
    }

    public String getVastMarkup() {
        return vastMarkup;
    }

    public int getDuration() {
        return duration;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }

    /** Points the markup's first media file, however its URL is written, at the file downloaded to the device. */
    public void setLocalMediaFile(File file) {
        // DOTALL lets the URL span lines, and the lazy .*? stops at the first closing tag. The
        // tag's attributes are kept, and quoteReplacement keeps any $ or \ in the path literal.
        vastMarkup = Pattern.compile("(<" + VAST_MEDIA_FILE + "(\\s[^>]*)?>).*?(</" + VAST_MEDIA_FILE + ">)", Pattern.DOTALL).matcher(vastMarkup)
                .replaceFirst("$1" + Matcher.quoteReplacement("<![CDATA[file://" + file.getAbsolutePath() + "]]>") + "$3");
    }
}
