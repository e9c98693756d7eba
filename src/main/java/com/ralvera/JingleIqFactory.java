package com.ralvera;

import com.ralvera.calls.signaling.jingle.protocol.RtcJingleContent;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.jingleold.JingleActionEnum;
import org.jivesoftware.smackx.jingleold.packet.JingleContent;

/**
 * Checks the freshness of signaling messages and builds the Jingle IQs of a call, each stamped with
 * the server time: the SDP travels in a WebRTC description, the video mode in a content of its own.
 */
public class JingleIqFactory extends SignalingMessageValidator {

    public JingleIqFactory(ServerClock serverTimeSupplier) {
        super(serverTimeSupplier);
    }

    public final JingleIq createIq() {
        JingleIq jingleIq = new JingleIq();
        jingleIq.setType(IQ.Type.set);
        jingleIq.created = currentTime();
        return jingleIq;
    }

    public final JingleIq createIq(JingleActionEnum action, String sdp, boolean videoEnabled) {
        JingleIq jingleIq = createIq();
        jingleIq.setAction(action);
        WebRtcDescription description = new WebRtcDescription();
        description.sdp = sdp;
        JingleContent content = new JingleContent("initiator", RtcJingleContent.ContentName.audio.toString());
        content.setDescription(description);
        jingleIq.addContent(content);
        jingleIq.addContent(new RtcJingleContent("initiator", RtcJingleContent.ContentName.video.toString(), videoEnabled));
        return jingleIq;
    }

    public static String getSessionDescription(JingleIq jingle) {
        for (JingleContent content : jingle.getContentsList()) {
            if (content.getDescription() instanceof WebRtcDescription) {
                return ((WebRtcDescription) content.getDescription()).sdp;
            }
        }
        return null;
    }

    public static boolean isVideoProvided(JingleIq jingle) {
        for (JingleContent content : jingle.getContentsList()) {
            if (content instanceof RtcJingleContent && RtcJingleContent.ContentName.video.toString().equals(content.getName())) {
                return ((RtcJingleContent) content).enabled;
            }
        }
        return false;
    }
}
