/*
 * Base type for every push-to-talk protocol message. newPacket turns a numeric command code into
 * an empty instance of the matching subclass, and the subclass supplies its code, payload stream,
 * payload parsing and priority. Each packet carries a flags word, a message id and a request id.
 * setId and setRequestId store an id together with its flag bit, while init overwrites all three
 * at once. shallGetResponse decides from the command code alone whether a reply is expected.
 * writeXml and toString render the header fields and the subclass attributes as a single XML
 * element.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.XmlWritable;
import com.elvirix.obfuscated.ClassNames;
import java.io.StringWriter;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.util.xml.XMLAttributesWriter;
import de.zaldevex.telco.util.xml.XMLOutputStream;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBuddyRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTClientPositionListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientPositionListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTMyProfileNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTOperationalConditionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTOperationalConditionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdateResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSendFilePerEmailRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSendFilePerEmailResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncAck;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateBuddyRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyProfileRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateRecipientInfoRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateTimestamp;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PTTPacket implements XmlWritable, NoObfuscate {
    /**
     * Priorities run opposite to their number: PRIORITY_HIGH is 0 and PRIORITY_LOW is 2.
     * Subclasses return one of these from getPriority.
     */
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 0;
    private static final Log log = LogFactory.getLog(PTTPacket.class);
    /**
     * These flag bits are shared with PTTPacketFragment, which reads and writes the id fields only
     * when the bits are set. They are package-private so both classes use the same values.
     */
    static final int FLAG_MESSAGE_ID_SET = 1;
    static final int FLAG_REQUEST_ID_SET = 2;
    /**
     * A single writer instance serves all packets; writeXml uses it to add the subclass-specific
     * attributes. The static block below sets it once.
     */
    private static XMLAttributesWriter xmlAttributesWriter = null;

    static {
        // Tries to instantiate a writer class looked up by name. Any Exception from the lookup,
        // the construction or the cast is caught, and the plain XMLAttributesWriter is used
        // instead.
        try {
            xmlAttributesWriter = (XMLAttributesWriter) Class.forName("com.elvirix.obfuscated.xm").newInstance();
        }
        catch (Exception e) {
            xmlAttributesWriter = new XMLAttributesWriter();
        }
    }

    /**
     * This is the marker value -1 that id starts with. It is an instance field, so each packet
     * holds its own copy.
     */
    private int GENERATE_NEW_ID = -1;
    /**
     * A bit set of FLAG_* values. Only FLAG_MESSAGE_ID_SET and FLAG_REQUEST_ID_SET are interpreted
     * here; other bits pass through init and getPacketFlags unchanged.
     */
    private int flags = 0;
    /**
     * Starts at GENERATE_NEW_ID with the message-id flag clear. hasPacketId stays false until
     * setId, or an init whose flags include that bit.
     */
    private int id = GENERATE_NEW_ID;
    private int requestId = 0;

    /**
     * Maps a wire command code to a new instance of the matching type, made with its no-argument
     * constructor. Codes with no case, such as 12, 19 or 30, fall through to null, so callers must
     * check the result before use.
     */
    public static PTTPacket newPacket(int cmd) {
        switch (cmd) {
            case 0:  // PTTServerGreeting
                return new PTTServerGreeting();
            case 1:  // PTTLoginRequest
                return new PTTLoginRequest();
            case 2:  // PTTLoginResponse
                return new PTTLoginResponse();
            case 3:  // PTTKeepAliveRequest
                return new PTTKeepAliveRequest();
            case 4:  // PTTKeepAliveResponse
                return new PTTKeepAliveResponse();
            case 5:  // PTTConfigureParameter
                return new PTTConfigureParameter();
            case 6:  // PTTBye
                return new PTTBye();
            case 7:  // PTTTimesyncRequest
                return new PTTTimesyncRequest();
            case 8:  // PTTTimesyncResponse
                return new PTTTimesyncResponse();
            case 9:  // PTTTimesyncAck
                return new PTTTimesyncAck();
            case 10:  // PTTUpdateTimestamp
                return new PTTUpdateTimestamp();


            // Code 12 has no case, so newPacket(12) returns null.
            case 11:  // PTTStartCallRequest
                return new PTTStartCallRequest();
            case 13:  // PTTStartCallResponse
                return new PTTStartCallResponse();
            case 14:  // PTTVoiceData
                return new PTTVoiceData();
            case 15:  // PTTStopCall
                return new PTTStopCall();
            case 16:  // PTTAutoConfigRequest
                return new PTTAutoConfigRequest();
            case 17:  // PTTAutoConfigResponse
                return new PTTAutoConfigResponse();
            case 18:  // PTTCallInterrupted:
                return new PTTCallInterrupted();

            // Code 19 has no case between PTTCallInterrupted and PTTClientListRequest and yields
            // null.
            case 20:  // PTTClientListRequest:
                return new PTTClientListRequest();
            case 21:  // PTTClientListResponse:
                return new PTTClientListResponse();

            case 22:  // PTTGroupListRequest:
                return new PTTGroupListRequest();
            case 23:  // PTTGroupListResponse:
                return new PTTGroupListResponse();
            case 24:  // PTTUserChanged:
                return new PTTUserChanged();
            case 25:  // PTTClientLeft:
                return new PTTClientLeft();
            case 26:  // PTTUpdateCurrentGroup:
                return new PTTUpdateCurrentGroup();
            case 27:  // PTTGroupSwitchRequest:
                return new PTTGroupSwitchRequest();
            // One class, SimpleResponse, serves several codes (28, 91, 107, 112, 125). The code is
            // passed to its constructor, and that argument is the only thing that tells these
            // instances apart here.
            case 28:  // SimpleResponse
                return new SimpleResponse(28);
            case 29:  // PTTGroupChanged:
                return new PTTGroupChanged();
            // Codes 30, 31, 33 and 34 have no case and yield null.
            case 32:  // PTTChangeNotificationSubscription:
                return new PTTChangeNotificationSubscription();
            case 35:  // PTTPositionUpdate
                return new PTTPositionUpdate();
            case 36:  // PTTPositionUpdateResponse
                return new PTTPositionUpdateResponse();
            case 40:  // PTTInvokeRequest
                return new PTTInvokeRequest();
            case 41:  // PTTInvokeResult
                return new PTTInvokeResult();
            case 42:  // PTTSessionCreate
                return new PTTSessionCreate();
            case 43:  // PTTSessionRequest
                return new PTTSessionRequest();
            case 44:  // PTTSessionResponse
                return new PTTSessionResponse();
            case 45:  // PTTSessionNotification
                return new PTTSessionNotification();
            case 46:  // PTTSessionModify
                return new PTTSessionModify();
            case 51:  // PTTStatusListMessage
                return new PTTStatusListMessage();
            case 52:  // PTTSwitchStatusRequest
                return new PTTSwitchStatusRequest();
            case 53:  // PTTSwitchStatusMessage
                return new PTTSwitchStatusMessage();
            case 61:  // PTTOperationalConditionUpdate
                return new PTTOperationalConditionUpdate();
            case 62:  // PTTOperationalConditionResponse
                return new PTTOperationalConditionResponse();
            case 70:  // PTTMapRequest
                return new PTTMapRequest();
            case 71:  // PTTMapResponse
                return new PTTMapResponse();

            case 81:  // PTTSubmitMessageRequest
                return new PTTSubmitMessageRequest();
            case 82:  // PTTUpdateMessageResponse
                return new PTTUpdateMessageResponse();
            case 83:  // PTTMessageNotification
                return new PTTMessageNotification();
            case 88:  // PTTUpdateRecipientInfoRequest
                return new PTTUpdateRecipientInfoRequest();
            case 89:  // PTTDeleteMessageRequest
                return new PTTDeleteMessageRequest();

            case 100:  // PTTUpdateGroupRequest
                return new PTTUpdateGroupRequest();
            case 101:  // PTTUpdateGroupResponse
                return new PTTUpdateGroupResponse();
            case 102:  // PTTSearchGroupRequest
                return new PTTSearchGroupRequest();
            case 103:  // PTTSearchGroupResponse
                return new PTTSearchGroupResponse();
            case 104:  // PTTGroupRequest
                return new PTTGroupRequest();
            case 105:  // PTTGroupResponse
                return new PTTGroupResponse();
            case 106:  // PTTUpdateMyGroupRequest
                return new PTTUpdateMyGroupRequest();
            case 107:  // SimpleResponse
                return new SimpleResponse(107);
            case 108:  // PTTMyGroupNotification
                return new PTTMyGroupNotification();
            case 109:  // PTTGroupMembersRequest
                return new PTTGroupMembersRequest();
            case 110:  // PTTGroupMembersResponse
                return new PTTGroupMembersResponse();
            case 111:  // PTTUpdateGroupMemberRequest
                return new PTTUpdateGroupMemberRequest();
            case 112:  // SimpleResponse
                return new SimpleResponse(112);
            case 113:  // PTTGroupRequestNotification
                return new PTTGroupRequestNotification();

            case 120:  // PTTSearchUserRequest
                return new PTTSearchUserRequest();
            case 121:  // PTTSearchUserResponse
                return new PTTSearchUserResponse();
            case 122:  // PTTUserRequest
                return new PTTUserRequest();
            case 123:  // PTTUserResponse
                return new PTTUserResponse();
            case 124:  // PTTUpdateBuddyRequest
                return new PTTUpdateBuddyRequest();
            case 125:  // SimpleResponse
                return new SimpleResponse(125);
            case 126:  // PTTBuddyNotification
                return new PTTBuddyNotification();
            case 127:  // PTTBuddyRequestNotification
                return new PTTBuddyRequestNotification();
            // Switch cases need not be in numeric order; the profile codes 90 to 92 sit here but
            // match like any other.
            case 90:  // PTTUpdateMyProfileRequest
                return new PTTUpdateMyProfileRequest();
            case 91:  // SimpleResponse
                return new SimpleResponse(91);
            case 92:  // PTTMyProfileNotification
                return new PTTMyProfileNotification();
            case 130:  // PTTClientPositionListRequest
                return new PTTClientPositionListRequest();
            case 131:  // PTTClientPositionListResponse
                return new PTTClientPositionListResponse();

            // This is the highest code handled here. readFragment accepts codes up to 16129, so
            // in-range codes without a case still reach the null return.
            case 1000:  // PTTSendFilePerEmailRequest
                return new PTTSendFilePerEmailRequest();
            case 1001:  // PTTSendFilePerEmailResponse
                return new PTTSendFilePerEmailResponse();
        }
        // Reached for any unmapped code, including negative ones.
        return null;
    }

    /**
     * Restores the header state in one step and replaces the flags word outright, rather than
     * OR-ing bits as setId and setRequestId do. hasPacketId and isResponsePacket read only the
     * flags, so the flags decide whether the ids count. Example: init(2, 0, 17) leaves hasPacketId
     * false and isResponsePacket true, with request id 17.
     */
    public void init(int packetFlags, int messageId, int requestId) {
        this.flags = packetFlags;
        this.id = messageId;
        this.requestId = requestId;
    }

    /**
     * Sets FLAG_MESSAGE_ID_SET before storing the id; all other flag bits are kept.
     */
    public void setId(int messageId) {
        setPacketFlag(FLAG_MESSAGE_ID_SET);
        this.id = messageId;
    }

    /**
     * Returns -1 (GENERATE_NEW_ID) until an id is supplied. Use hasPacketId to learn whether an id
     * was actually set.
     */
    public int getId() {
        return id;
    }

    /**
     * Stays 0 until setRequestId or init supplies a value. It has meaning only when
     * isResponsePacket is true.
     */
    public int getRequestId() {
        return requestId;
    }

    /**
     * shallGetResponse and writeXml both key on this value, and newPacket uses the same numbering.
     */
    public abstract int getCode();

    public int getPacketFlags() {
        return flags;
    }

    /**
     * True only when every bit of flag is set, so a mask of several bits needs all of them.
     */
    private boolean hasPacketFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Bits are only ever added here; within this class, only init can clear a bit.
     */
    private void setPacketFlag(int flag) {
        flags = flags | flag;
    }

    public boolean hasPacketId() {
        return hasPacketFlag(FLAG_MESSAGE_ID_SET);
    }

    /**
     * A packet counts as a response whenever it carries a request id (FLAG_REQUEST_ID_SET),
     * whatever its command code.
     */
    public boolean isResponsePacket() {
        return hasPacketFlag(FLAG_REQUEST_ID_SET);
    }

    /**
     * Decided purely from getCode and independent of the flags. The default branch covers every
     * other code, including unknown ones. Example: PTTLoginRequest (code 1) returns true, while
     * PTTLoginResponse (code 2) returns false.
     */
    public boolean shallGetResponse() {
        switch (getCode()) {
            case 1: // PTTLoginRequest:
            case 3: // PTTKeepAliveRequest:
            case 7: // PTTTimesyncRequest:
            case 11: // PTTStartCallRequest:
            case 16: // PTTAutoConfigRequest:
            case 20: // PTTClientListRequest:
            case 22: // PTTGroupListRequest:
            case 27: // PTTGroupSwitchRequest:
            case 40: // PTTInvokeRequest
            case 42: // PTTSessionCreate
            case 43: // PTTSessionRequest
            case 52: // PTTSwitchStatusRequest
            case 70: // PTTMapRequest
            case 81:  // PTTSubmitMessageRequest
            case 102:  // PTTSearchGroupRequest
            case 106:  // PTTUpdateMyGroupRequest
            case 109:  // PTTGroupMembersRequest
            case 111:  // PTTUpdateGroupMemberRequest
            case 120:  // PTTSearchUserRequest
            case 122:  // PTTUserRequest
            case 124:  // PTTUpdateBuddyRequest
            case 1000:  // PTTSendFilePerEmailRequest
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets FLAG_REQUEST_ID_SET, so isResponsePacket becomes true even when requestId is 0.
     */
    public void setRequestId(int requestId) {
        setPacketFlag(FLAG_REQUEST_ID_SET);
        this.requestId = requestId;
    }

    /**
     * Returns the packet's serialized payload bytes as a stream for the caller to read.
     */
    public abstract InputStream getPayload() throws IOException;

    /**
     * Fills the packet from a received payload; PTTPayload lets the implementation take
     * sub-streams of a given length.
     */
    public abstract void setPayload(PTTPayload payload) throws IOException;

    /**
     * Returns one of the PRIORITY_* constants.
     */
    public abstract int getPriority();

    @Override
    public void writeXml(XMLOutputStream xmlStream) throws IOException {
        // Emits one element named PTTPacket whatever the subclass; the concrete type shows only in
        // the cmd and class attributes.
        xmlStream.startTag("PTTPacket");
        // Numbers become strings by concatenation with an empty string.
        xmlStream.writeAttribute("cmd", "" + this.getCode());
        xmlStream.writeAttribute("class", ClassNames.nameOf(this.getClass()));
        // Header fields are written raw, so id shows -1 and req shows 0 when not set; the flags
        // value tells which ids are real.
        xmlStream.writeAttribute("flags", "" + flags);
        xmlStream.writeAttribute("id", "" + id);
        xmlStream.writeAttribute("req", "" + requestId);
        // Subclass-specific attributes come from the shared writer chosen in the static block,
        // given this packet.
        xmlStream.writeAttributes(xmlAttributesWriter, this);
        // Closes the one element, so nothing is left open for the caller.
        xmlStream.endTag();
    }

    @Override
    public String toString() {
        // The result is exactly the text writeXml produces for this packet.
        StringWriter oStream = new StringWriter();

        try {
            XMLOutputStream xmlStream = new XMLOutputStream(oStream);

            this.writeXml(xmlStream);

            // Closed after writeXml so the stream completes its output before oStream is read.
            xmlStream.close();
        }
        catch (IOException e) {
            // The error is only logged, and the method still returns whatever text reached oStream
            // before the failure, possibly none.
            log.error("IOException on XML String operations. OOM? ", e);
        }
        return oStream.toString();
    }
}
