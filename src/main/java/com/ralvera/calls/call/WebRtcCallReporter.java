package com.ralvera.calls.call;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Xml;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.StatsReport;
import org.xmlpull.v1.XmlSerializer;

/**
 * Class for converting call stats to XML string
 **/
public final class WebRtcCallReporter {

    private static final Logger log = LoggerFactory.getLogger(WebRtcCallReporter.class);

    /**
     * Attribute name written on the session element; it is set right after the session start tag
     * because serializer attributes may only follow a start tag.
     */
    private static String SID_ATTR = "sid";
    private final String carrier;
    private final ConnectivityManager connectivityManager;
    /**
     * Always zero, so every report carries a reconnects node with text 0.
     */
    private static final int reconnects = 0;

    /**
     * All tags List for XML call report
     */
    private static class CallReportTag {

        public static final String STATS = "stats";
        public static final String SESSION = "session";
        public static final String RADIO = "radio";
        public static final String RTC = "rtc";
        public static final String REASON = "reason";
        public static final String CARRIER = "carrier";
        public static final String JINGLE_STATE_ACTIVE = "JingleStateActive";
        public static final String RECONNECTS = "reconnects";
        public static final String CREATE_PEER_CONNECTION = "CreatePeerConnection";
        public static final String ICE_CONN_COMPLETED = "ICEConnectionCompleted";
        public static final String ICE_CONN_DISCONNECTED = "ICEConnectionDisconnected";
        public static final String ICE_GATHERING_COMPLETE = "ICEGatheringComplete";

    }

    /**
     * Carrier is read once here, so a later change of operator during the call is not reflected;
     * the network type, by contrast, is read each time a report is built.
     */
    public WebRtcCallReporter(Context context) {
        carrier = getCarrier(context);

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Create XML report by call details and stats from webRTC library.
     * Report has following structure:
     *
     * <stats>

     <session sid="sid">
        <radio>Mobile</radio>
        <rtc>
          <reporttype>
            <valuename>value</valuename>
            ...
          </reporttype>
          ...
        </rtc>
        <reason></reason>
        <reconnects>0</reconnects>
        <ICEConnectionCompleted>7444</ICEConnectionCompleted>
        <carrier></carrier>
        <JingleStateActive>23</JingleStateActive>
        <CreatePeerConnection>2708</CreatePeerConnection>
        <ICEConnectionDisconnected>7444</ICEConnectionDisconnected>
        <ICEGatheringComplete>7128</ICEGatheringComplete>
      </session>

     </stats>

     * @param callDetails - call details
     * @param webRtcReport - webRTC stats report
     * @return optional string of constructed XML. If any IO errors occurs, report will be empty
     */
    public Optional<String> getCallReportXML(CallDetails callDetails, List<StatsReport> webRtcReport) {

        // The writer collects the whole document in memory; the finally block closes it whatever
        // the outcome.
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();

        try {
            serializer.setOutput(out);

            serializer.startTag(null, CallReportTag.STATS);
            serializer.startTag(null, CallReportTag.SESSION);

            // An absent sid leaves the session element without the attribute rather than failing.
            addAttr(serializer, SID_ATTR, callDetails.getSid());

            // Radio is always written, as an empty element when there is no active network.
            addNode(serializer, CallReportTag.RADIO, getNetworkTypeName());

            // The rtc element is always written, and stays empty when the stats list is empty.
            serializer.startTag(null, CallReportTag.RTC);
            addRTCStats(serializer, webRtcReport);
            serializer.endTag(null, CallReportTag.RTC);

            // Absent optional values are skipped entirely, so the order of nodes is fixed but any
            // of these may be missing.
            addNode(serializer, CallReportTag.REASON, callDetails.getDropReason());

            addNode(serializer, CallReportTag.RECONNECTS, String.valueOf(reconnects));

            addNode(serializer, CallReportTag.ICE_CONN_COMPLETED, callDetails.getICEConnectionComplete());
            addNode(serializer, CallReportTag.CARRIER, carrier);
            addNode(serializer, CallReportTag.JINGLE_STATE_ACTIVE, callDetails.getJingleStateActive());
            addNode(serializer, CallReportTag.CREATE_PEER_CONNECTION, callDetails.getPeerConnectionCreated());
            addNode(serializer, CallReportTag.ICE_CONN_DISCONNECTED, callDetails.getICEConnectionDisconnected());
            addNode(serializer, CallReportTag.ICE_GATHERING_COMPLETE, callDetails.getICEGatheringComplete());

            serializer.endTag(null, CallReportTag.SESSION);

            serializer.endTag(null, CallReportTag.STATS);

            // Flushes any open output; the returned string is only read after this.
            serializer.endDocument();

            return Optional.of(out.toString());
        } catch (IOException e) {
            // On failure the partial XML is dropped and the caller gets an absent result.
            log.error("failed to create XML call report", e);
            return Optional.absent();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Append key:value node to XML structure.
     *
     * @param serializer - XML builder
     * @param nodeName - node name
     * @param text - node text
     * @throws IOException if building progress is corrupted.
     */
    private static void addNode(XmlSerializer serializer, String nodeName, String text) throws IOException {

        // Text is escaped by the serializer, but the node name is not checked, so it must already
        // be a valid XML name.
        serializer.startTag(null, nodeName).text(text).endTag(null, nodeName);
    }

    /**
     * Append key:value node to XML structure.
     *
     * @param serializer - XML builder
     * @param nodeName - node name
     * @param value - node text
     * @throws IOException if building progress is corrupted.
     */
    private static void addNode(XmlSerializer serializer, String nodeName, Optional<?> value) throws IOException {

        // Absent values produce no element at all, not an empty one.
        if (value.isPresent()) {
            addNode(serializer, nodeName, value.get().toString());
        }
    }

    /**
     * Add new attribute to latest added XML node in builder structure
     *
     * @param serializer - XML builder
     * @param attr - attribute name
     * @param value - attribute value
     * @throws IOException if building progress is corrupted.
     */
    private static void addAttr(XmlSerializer serializer, String attr, Optional<?> value) throws IOException {

        // Must run directly after startTag and before any text or child, or the serializer rejects
        // it.
        if (value.isPresent()) {
            serializer.attribute(null, attr, value.get().toString());
        }
    }

    /**
     * Add WebRTC stats list to {@link XmlSerializer}
     *
     * @param serializer - XML builder
     * @param rtcStats - list with WebRTC stats
     * @throws IOException if building progress is corrupted.
     */
    private static void addRTCStats(XmlSerializer serializer, List<StatsReport> rtcStats) throws IOException {

        // Report types and value names from WebRTC become element names verbatim, so names that
        // are not valid XML names make the whole report fail.
        for (StatsReport report : rtcStats) {

            serializer.startTag(null, report.type);

            for (StatsReport.Value value : report.values) {
                serializer.startTag(null, value.name);
                serializer.text(value.value);
                serializer.endTag(null, value.name);
            }
            serializer.endTag(null, report.type);
        }
    }

    /**
     * Gets current phone carrier
     *
     * @param context - android context
     * @return carrier name, or empty string if telephony service is unavailable
     */
    private String getCarrier(Context context) {

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty carrier when the service is unavailable keeps the carrier node present.
        return manager == null? "" : manager.getNetworkOperatorName();
    }

    /**
     * @return current network type name, or empty string if there is no active network
     */
    private String getNetworkTypeName() {

        // No active network yields an empty radio value.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork == null ? "" : activeNetwork.getTypeName();
    }
}
