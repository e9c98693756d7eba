/*
 * Represents a call start or end event as a Smack packet extension, serialized as a "call" element
 * in the urn:xmpp:call:1 namespace. The factory methods fill in the call identity and action, and
 * an end event also gets a drop reason and a stats string. toXML writes action, cid, initiator and
 * responder as escaped attributes; only an END event with a reason gets a body, holding a nested
 * reason element followed by the stats text. The nested Provider reverses this by reading the four
 * attributes and then checking the single next parser event for a reason child; it does not read
 * the stats text back.
 */
package com.ralvera.core.connection.xmpp.smack.extension.unison;

import com.google.common.base.Optional;
import com.ralvera.client.calls.DropReason;
import com.ralvera.core.struct.CallInfo;

import java.io.IOException;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lombok generates getters, setters, equals and hashCode over the four instance fields.
 */
@Getter
@Setter
@EqualsAndHashCode
public class UnisonCallsInfo implements PacketExtension {

    public static final String ELEMENT = "call";
    public static final String NAMESPACE = "urn:xmpp:call:1";

    public static final String CID = "cid";
    public static final String ACTION = "action";
    public static final String INITIATOR = "initiator";
    public static final String RESPONDER = "responder";
    public static final String REASON = "reason";

    private CallInfo callInfo;
    private CallAction action;
    private DropReason reason;
    private String webRTCStats;

    public static UnisonCallsInfo createStartCallEvent(CallInfo callInfo) {
        UnisonCallsInfo unisonCallsInfo = new UnisonCallsInfo();
        unisonCallsInfo.setCallInfo(callInfo);
        unisonCallsInfo.setAction(CallAction.START);
        return unisonCallsInfo;
    }

    /**
     * An absent report becomes an empty string, so toXML appends nothing after the reason element.
     */
    public static UnisonCallsInfo createEndCallEvent(CallInfo callInfo, DropReason dropReason, Optional<String> webRtcCallReport) {
        UnisonCallsInfo unisonCallsInfo = new UnisonCallsInfo();
        unisonCallsInfo.setCallInfo(callInfo);
        unisonCallsInfo.setAction(CallAction.END);
        unisonCallsInfo.setReason(dropReason);
        unisonCallsInfo.setWebRTCStats(webRtcCallReport.or(""));
        return unisonCallsInfo;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // The 40 is only the starting capacity; the builder grows as attributes are appended.
        StringBuilder xml = new StringBuilder(40);
        xml.append('<')
           .append(getElementName())
           .append(" xmlns=\"")
           .append(getNamespace())
           .append("\" ");

        // Both action and callInfo must be set before serializing, since their getters are called
        // unconditionally.
        addProperty(xml, ACTION, action.getValue());
        addSpace(xml);

        addProperty(xml, CID, callInfo.getCid());
        addSpace(xml);

        addProperty(xml, INITIATOR, callInfo.getInitiator());
        addSpace(xml);

        addProperty(xml, RESPONDER, callInfo.getResponder());

        // For example, an END event with a reason whose value is v gives <call
        // xmlns="urn:xmpp:call:1" action="end" cid=".." initiator=".."
        // responder=".."><reason><v/></reason>stats</call>. A START event, or an END event without
        // a reason, is closed with "/>" instead.
        if (action.equals(CallAction.END) && reason != null) {
            xml.append('>')
               .append(getReasonElementXML())
               .append(webRTCStats != null ? webRTCStats : "")
               .append("</").append(getElementName()).append('>');
        } else {
            xml.append("/>");
        }
        return xml.toString();
    }

    private void addProperty(StringBuilder xml, String name, String value) {
        xml.append(name).append("=\"").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(value)).append('"');
    }

    private void addSpace(StringBuilder xml) {
        xml.append(' ');
    }

    /**
     * The drop reason's value becomes an element name, wrapped as <reason><v/></reason>; reason
     * must be non-null.
     */
    public String getReasonElementXML() {
        StringBuilder reasonXML = new StringBuilder(40);
        reasonXML.append('<')
                 .append(REASON)
                 .append("><")
                 .append(reason.getValue())
                 .append("/></")
                 .append(REASON)
                 .append('>');
        return reasonXML.toString();
    }

    public static class Provider extends ExtensionElementProvider<UnisonCallsInfo> {

        @Override
        public UnisonCallsInfo parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
            UnisonCallsInfo unisonCallsInfo = new UnisonCallsInfo();

            String actionString = parser.getAttributeValue(null, ACTION);
            String cid = parser.getAttributeValue(null, CID);
            String initiator = parser.getAttributeValue(null, INITIATOR);
            String responder = parser.getAttributeValue(null, RESPONDER);
            CallInfo callInfo = new CallInfo();
            callInfo.setCid(cid);
            callInfo.setInitiator(initiator);
            callInfo.setResponder(responder);

            // The attribute is upper-cased to find the constant, so "end" maps to END. An unknown
            // value makes valueOf throw IllegalArgumentException.
            unisonCallsInfo.setAction(CallAction.valueOf(actionString.toUpperCase(Locale.getDefault())));
            unisonCallsInfo.setCallInfo(callInfo);

            // The parser is advanced by exactly one event; if that event is not a reason start
            // tag, the reason stays null.
            if(parser.next() == XmlPullParser.START_TAG && REASON.equals(parser.getName())) {
                unisonCallsInfo.setReason(getReasonFromXML(parser));
            }

            return unisonCallsInfo;
        }

        private DropReason getReasonFromXML(XmlPullParser parser) throws IOException, XmlPullParserException {
            // This steps from the reason start tag to its first child, whose tag name is taken as
            // the reason value.
            parser.next();
            return DropReason.findByValue(parser.getName());
        }
    }

    /**
     * Each value is the lower-case form written to the action attribute; parse upper-cases it
     * again to find the constant.
     */
    public enum CallAction {

        START ("start"),
        END ("end");

        private final String value;

        CallAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
